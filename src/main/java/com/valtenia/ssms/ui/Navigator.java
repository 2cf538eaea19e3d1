/*
 * Static helpers that build an Intent for a target screen, attach the extras that screen reads,
 * and start it from the given context. The registration steps carry the telephone number forward,
 * plus the password once it is known, under fixed keys that the receiving activities read back
 * with getStringExtra. Purchases use startActivityForResult so the calling activity receives the
 * pack result. External intents swallow ActivityNotFoundException, so a missing handler leaves the
 * user on the current screen.
 */
package com.valtenia.ssms.ui;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valtenia.ssms.MainActivity;
import com.valtenia.ssms.domain.ChatContactRef;
import com.valtenia.ssms.domain.ContactRef;

/**
 * Central class for handling navigation between activities.
 *
 */
public class Navigator {

    /**
     * Passing null starts the add-or-edit screen without a "group" extra, while the edit variant
     * attaches the given group.
     */
    public static void redirectToAddNewGroupActivity(Context ctx) {
        redirectToAddOrEditGroupActivity(ctx, null);
    }

    public static void redirectToEditGroupActivity(Context ctx, ChatContactRef g) {
        redirectToAddOrEditGroupActivity(ctx, g);
    }

    public static void redirectToLegalAgreement(Context ctx) {
        redirect(ctx, LegalAgreementActivity.class);
    }

    public static void redirectToGBT(Context ctx) {
        redirect(ctx, GBTActivity.class);
    }

    public static void redirectToLoginOrRegistrationActivity(Context context) {
        redirect(context, LoginOrRegistrationActivity.class);
    }

    public static void redirectToRegistrationTelephoneNumberActivity(Context context) {
        redirectToRegistrationTelephoneNumberActivity(context, null);
    }

    /**
     * With a null number, the "telephoneNumber" extra is still written and holds null; "password"
     * is written as null as well.
     */
    public static void redirectToRegistrationTelephoneNumberActivity(Context context, String telephoneNumber) {
        Intent intent = new Intent(context, RegistrationTelephoneNumberActivity.class);
        putExtras(intent, telephoneNumber);
        context.startActivity(intent);
    }

    public static void redirectToRegistrationPhoneNumberVerificationActivity(Context context, String telephoneNumber) {
        Intent intent = new Intent(context, RegistrationPhoneNumberVerificationActivity.class);
        putExtras(intent, telephoneNumber);
        context.startActivity(intent);
    }

    public static void redirectToRegistrationPasswordActivity(Context context, String telephoneNumber) {
        Intent intent = new Intent(context, RegistrationPasswordActivity.class);
        putExtras(intent, telephoneNumber);
        context.startActivity(intent);
    }

    /**
     * The keys "telephoneNumber" and "password" must match what RegistrationNameEmailActivity
     * reads in onCreate.
     */
    public static void redirectToRegistrationNameEmailActivity(Context context, String telephoneNumber, String password) {
        Intent intent = new Intent(context, RegistrationNameEmailActivity.class);
        putExtras(intent, telephoneNumber, password);
        context.startActivity(intent);
    }

    public static void redirectToLoginActivity(Context context) {
        redirect(context, LoginActivity.class);
    }

    /**
     * justRegistered travels as a boolean extra; the registration success path passes true.
     */
    public static void redirectToAddAllContactsOption(Context ctx, boolean justRegistered) {
        Intent intent = new Intent(ctx, AddAllContactsOptionActivity.class);
        intent.putExtra("justRegistered",justRegistered);
        ctx.startActivity(intent);
    }

    public static void redirectToRegistrationSlides(Context ctx) {
        // Index 0 selects the first entry of RegistrationSlidesActivity's slides array.
        redirectToRegistrationSlides(ctx, 0);
    }

    public static void redirectToRegistrationSlides(Context ctx, int slide) {
        Intent intent = new Intent(ctx, RegistrationSlidesActivity.class);
        intent.putExtra("slide", slide);
        ctx.startActivity(intent);
    }

    public static void redirectToMain(Context ctx) {
        Intent intent = MainActivity.createIntent(ctx);
        ctx.startActivity(intent);
    }

    public static void redirectToFeedbackActivity(Context ctx) {
        redirect(ctx, FeedbackActivity.class);
    }

    public static void redirectToConversation(Context ctx, ContactRef contactRef) {
        redirectToConversation(ctx, contactRef, null);
    }

    /**
     * A null extras bundle is replaced by an empty one, so ConversationActivity.createIntent is
     * never handed null.
     */
    public static void redirectToConversation(Context ctx, ContactRef contactRef, Bundle extras) {
        ctx.startActivity(ConversationActivity.createIntent(ctx, contactRef, extras == null ? new Bundle() : extras));
    }

    public static void buyIntent(Activity activity, final String sku) {
        // The default request code is 10001; the result comes back to the calling activity's
        // onActivityResult under that code.
        buyIntent(activity, sku, 10001);
    }

    public static void buyIntent(Activity activity, final String sku, final int requestCode) {
        // call purchase activity to make a purchase dialog
        Intent intent = new Intent(activity, PurchasePackActivity.class);
        // SINGLE_TOP together with REORDER_TO_FRONT brings an existing purchase screen forward
        // instead of stacking a second one.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("SKU", sku); //NON-NLS
        // The request code is also copied into the extras, so the purchase screen can read which
        // code started it.
        intent.putExtra("REQUEST_CODE", requestCode);
        activity.startActivityForResult(intent, requestCode);
    }


    /**
     * If no installed app handles the intent, the exception is caught and nothing happens, and the
     * caller gets no signal either way.
     */
    public static void redirectToExternalActivity(final Activity activity, final Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    public static void redirectToExternalActivityWithResult(final Activity activity, final Intent intent, final int resultRequest) {
        try {
            activity.startActivityForResult(intent, resultRequest);
        } catch (ActivityNotFoundException ignored) {
        }
    }

    private static void redirect(Context ctx, Class<?> activityClass) {
        Intent intent = new Intent(ctx, activityClass);
        ctx.startActivity(intent);
    }

    private static void putExtras(Intent intent, String telephoneNumber) {
        putExtras(intent, telephoneNumber, null);
    }

    /**
     * Both extras are always written, even when null, so before the password step "password" is
     * explicitly null.
     */
    private static void putExtras(Intent intent, String telephoneNumber, String password) {
        intent.putExtra("telephoneNumber", telephoneNumber);
        intent.putExtra("password", password);
    }

    private static void redirectToAddOrEditGroupActivity(Context ctx, ChatContactRef g) {
        Intent intent = new Intent(ctx, AddOrEditGroupActivity.class);
        if (g != null) {
            intent.putExtra("group", g); //NON-NLS
        }
        ctx.startActivity(intent);
    }

}
