/*
 * Wraps an image URI and an imported flag as a message attachment, opens the image in an external
 * viewer, and serializes itself by writing the URI as a string.
 */
package com.valtenia.ssms.domain;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ImageAttachment implements MessageAttachment
{
    private static final String TAG = ImageAttachment.class.getName();
    private Uri imageUri;
    private boolean imported;

    public ImageAttachment(String imageUri, boolean imported)
    {
        // For imported images the string is first tried as a URI; when that step is skipped or
        // throws, the string is treated as a file path.
        if (imported)
            try { this.imageUri = Uri.parse(imageUri); }
            catch (Exception e) { /*ignore*/ }
        if (this.imageUri == null)
            this.imageUri = Uri.fromFile(new File(imageUri));
        else if (!this.imageUri.toString().startsWith("file://")
                && this.imageUri.toString().startsWith("/"))
            this.imageUri = Uri.parse("file://" + imageUri);
        this.imported = imported;
    }

    public ImageAttachment(Uri imageUri, boolean imported)
    {
        this.imageUri = imageUri;
        this.imported = imported;
    }

    public boolean isImported() { return this.imported; }
    public Uri getUri() { return this.imageUri; }

    @Override
    public Intent buildExternalIntent()
    {
        Intent viewImageIntent = new Intent();
        viewImageIntent.setAction(Intent.ACTION_VIEW);
        viewImageIntent.setDataAndType(this.imageUri, "image/*");
        return viewImageIntent;
    }

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        // Stores the Uri as its string form; readObject rebuilds it with Uri.parse and must read
        // the same fields in the same order.
        out.writeUTF(imageUri.toString());
        out.writeBoolean(imported);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        imageUri = Uri.parse(in.readUTF());
        imported = in.readBoolean();
    }
}
