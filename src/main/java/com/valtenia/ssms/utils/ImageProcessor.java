/*
 * Decodes an image from a content URI into a bitmap that fits within given bounds and is turned
 * upright by its EXIF orientation, and can store the result as a JPEG file. A header-only size
 * pass and an EXIF read produce a ratio, which process and store turn into a scale and a target
 * size. loadScaleAndRotate then decodes with a power-of-two sample size and finishes with a matrix
 * that applies the remaining fractional scale and the rotation. The URI is opened again for each
 * pass, so it must be readable more than once. The ten-argument loader retries after out-of-memory
 * errors and shrinks the target by ten percent per round.
 */
package com.valtenia.ssms.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.valtenia.ssms.ui.cache.Cache;
import com.drew.imaging.ImageMetadataReader;
import com.drew.imaging.ImageProcessingException;
import com.drew.metadata.Metadata;
import com.drew.metadata.MetadataException;
import com.drew.metadata.exif.ExifIFD0Directory;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ImageProcessor {

  private static final String TAG = ImageProcessor.class.getName();

  /**
   * Holds the raw decoded dimensions, the upright dimensions (swapped for 90 and 270 degrees), and
   * the rotation in degrees: 0, 90, 180 or 270.
   */
  public static class WidthAndHeightAndOrientation {
    public int width;
    public int height;
    public int rotatedWidth;
    public int rotatedHeight;
    public int orientation;
  }

  /**
   * Returns the image scaled down, never up, so its upright size fits within maxWidth by maxHeight
   * with the aspect ratio kept, or null if it cannot be decoded. Out-of-memory errors from the
   * single-attempt loader propagate to the caller.
   */
  public static Bitmap process(Context context, Uri imageUri, int maxWidth, int maxHeight) throws FileNotFoundException {

      WidthAndHeightAndOrientation widthAndHeightAndOrientation = ImageProcessor.getWidthAndHeightAndOrientation(context, imageUri);

      // The smaller ratio is the one that makes both sides fit. Example: a 4000x3000 image with
      // orientation 90 is 3000x4000 upright; bounds of 1024x1024 give min(0.341, 0.256) = 0.256,
      // so the target is 768x1024.
      float ratio = Math.min((float) maxWidth / widthAndHeightAndOrientation.rotatedWidth, (float) maxHeight / widthAndHeightAndOrientation.rotatedHeight);

      float scale;
      int dstWidth, dstHeight;
      // A ratio of 1 or more means the image already fits, so it keeps its original size and is
      // not enlarged.
      if (ratio < 1.0) {
        scale = ratio;
        dstWidth = (int) Math.floor(widthAndHeightAndOrientation.rotatedWidth * ratio);
        dstHeight = (int) Math.floor(widthAndHeightAndOrientation.rotatedHeight * ratio);
      } else {
        scale = 1.0f;
        dstWidth = widthAndHeightAndOrientation.rotatedWidth;
        dstHeight = widthAndHeightAndOrientation.rotatedHeight;
      }

      return loadScaleAndRotate(context, imageUri,
          widthAndHeightAndOrientation.width,
          widthAndHeightAndOrientation.height,
          scale,
          dstWidth,
          dstHeight,
          widthAndHeightAndOrientation.orientation);
  }

  /**
   * Decodes the image fitted into imgMaxWidth by imgMaxHeight and writes it to path as JPEG. Under
   * memory pressure the target may shrink, but the retries stop once both sides fall below the
   * thumbnail bounds, which are capped at the full target size.
   */
  public static void store(Context context, Uri imageUri, String path, int imgMaxWidth, int imgMaxHeight, int thumbMaxWidth, int thumbMaxHeight) throws IOException {
    FileOutputStream out = null;
    try {
      // The file is opened before decoding, so it is created even when no bitmap results; the
      // finally block closes it on every path.
      out = new FileOutputStream(path);
      WidthAndHeightAndOrientation widthAndHeightAndOrientation = getWidthAndHeightAndOrientation(context, imageUri);

      float scale;
      int dstWidth, dstHeight;
      float ratio = Math.min((float) imgMaxWidth / widthAndHeightAndOrientation.rotatedWidth, (float) imgMaxHeight / widthAndHeightAndOrientation.rotatedHeight);
      if (ratio < 1.0) {
        scale = ratio;
        dstWidth = (int) Math.floor(widthAndHeightAndOrientation.rotatedWidth * ratio);
        dstHeight = (int) Math.floor(widthAndHeightAndOrientation.rotatedHeight * ratio);
      } else {
        scale = 1.0f;
        dstWidth = widthAndHeightAndOrientation.rotatedWidth;
        dstHeight = widthAndHeightAndOrientation.rotatedHeight;
      }
      // When the target already fits the thumbnail bounds, the floor equals the target, so a
      // single shrink takes it below the floor and only one round of attempts is made.
      Bitmap bitmap = loadScaleAndRotate(context, imageUri,
                          widthAndHeightAndOrientation.width,
                          widthAndHeightAndOrientation.height,
                          scale,
                          dstWidth,
                          dstHeight,
                          widthAndHeightAndOrientation.orientation,
                          Math.min(dstWidth, thumbMaxWidth), Math.min(dstHeight, thumbMaxHeight));
      if (bitmap != null) {
        // The JPEG is written at quality 60 of 100 and the bitmap is recycled straight after.
        // setReadable with ownerOnly false makes the file readable by every user.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 60, out);
        bitmap.recycle();
        new File(path).setReadable(true, false);
      }
    } finally {
      if (out != null) {
        out.close();
      }
    }
  }

  /**
   * Reads the orientation tag from the image's EXIF IFD0 directory and turns it into clockwise
   * degrees. Only the three pure rotation values map to 90, 180 and 270. A missing tag, unreadable
   * metadata or any other value, including the mirrored ones, gives 0.
   */
  public static int getOrientation(Context context, Uri imageUri) throws FileNotFoundException {
    Integer orientationInteger = null;
    InputStream in = null;
    try {
      in = context.getContentResolver().openInputStream(imageUri);
      Metadata metadata = ImageMetadataReader.readMetadata(new BufferedInputStream(in), false);
      ExifIFD0Directory directory = metadata.getDirectory(ExifIFD0Directory.class);
      if (directory != null && directory.containsTag(ExifIFD0Directory.TAG_ORIENTATION)) {
        orientationInteger = directory.getInt(ExifIFD0Directory.TAG_ORIENTATION);
      }
    } catch (MetadataException e) {
      Log.e(TAG, "error reading orientation", e);
    } catch (ImageProcessingException e) {
      Log.e(TAG, "error reading orientation", e);
    } catch (FileNotFoundException e) {
      throw e;
    } catch (IOException e) {
      Log.e(TAG, "error reading orientation", e);
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignore) {}
      }
    }

    if (orientationInteger == null) {
      orientationInteger = ExifInterface.ORIENTATION_NORMAL;
    }
    switch (orientationInteger) {
      case ExifInterface.ORIENTATION_ROTATE_90:
        return 90;
      case ExifInterface.ORIENTATION_ROTATE_180:
        return 180;
      case ExifInterface.ORIENTATION_ROTATE_270:
        return 270;
    }
    return 0;
  }

  /**
   * Runs a bounds-only decode to get the stored width and height, then reads the orientation and
   * derives the upright dimensions from it.
   */
  public static WidthAndHeightAndOrientation getWidthAndHeightAndOrientation(Context context, Uri imageUri) throws FileNotFoundException {

    BitmapFactory.Options o = new BitmapFactory.Options();
    // Only the header is parsed: no pixel memory is allocated, and the size is left in outWidth
    // and outHeight.
    o.inJustDecodeBounds = true;

    WidthAndHeightAndOrientation widthAndHeightAndOrientation = new WidthAndHeightAndOrientation();

    InputStream in = null;
    try {

      in = context.getContentResolver().openInputStream(imageUri);
      BitmapFactory.decodeStream(in, null, o);

      widthAndHeightAndOrientation.width = o.outWidth;
      widthAndHeightAndOrientation.height = o.outHeight;
    } catch (FileNotFoundException e) {
      throw e;
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignore) {

        }
      }
    }

    // Any failure while reading the orientation, including a missing file, counts as no rotation,
    // so only the bounds decode above can throw.
    try {
      widthAndHeightAndOrientation.orientation = getOrientation(context, imageUri);
    } catch(Exception e) {
      widthAndHeightAndOrientation.orientation = 0;
    }

    // A quarter turn swaps the sides, so a stored 4000x3000 image at 90 degrees becomes 3000x4000
    // upright.
    if(widthAndHeightAndOrientation.orientation == 0 || widthAndHeightAndOrientation.orientation == 180) {
      widthAndHeightAndOrientation.rotatedWidth = widthAndHeightAndOrientation.width;
      widthAndHeightAndOrientation.rotatedHeight = widthAndHeightAndOrientation.height;
    } else {
      widthAndHeightAndOrientation.rotatedWidth = widthAndHeightAndOrientation.height;
      widthAndHeightAndOrientation.rotatedHeight = widthAndHeightAndOrientation.width;
    }

    return widthAndHeightAndOrientation;
  }

  /**
   * Works with maxTry = 3, 2 hard and one soft fail.
   *
   * @param context
   * @param imageUri
   * @param srcWidth
   * @param srcHeight
   * @param scale
   * @param dstWidth
   * @param dstHeight
   * @param orientation
   * @param minDstWidth
   * @param minDstHeight
   * @return Bitmap
   * @throws FileNotFoundException
   */
  public static Bitmap loadScaleAndRotate(Context context, Uri imageUri, int srcWidth, int srcHeight, float scale, int dstWidth, int dstHeight, int orientation, int minDstWidth, int minDstHeight) throws FileNotFoundException {

    // Each round that uses up its retries shrinks the scale and the target by this factor; for
    // example a 1000x800 target becomes 900x720.
    final float reductionMultiplier = 0.9f;

    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPurgeable = true;
    options.inInputShareable = true;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    // first scale down by factor 2^n (BitmapFactory can do that much faster)
    options.inJustDecodeBounds = false;
    int oldInSampleSize = -1;
    // Sample size is the largest power of two not above 1/scale. Example: scale 0.3 gives 1/0.3 =
    // 3.33, log2 = 1.74, floor 1, so a sample size of 2; scale 1 gives 1. The decoder then yields
    // a bitmap about 1/sampleSize of the stored size.
    options.inSampleSize = Math.max(1, (int) Math.pow(2, Math.floor(Math.log(1.0f / scale) / Math.log(2))));
    Bitmap srcBitmap = null;
    Bitmap dstBitmap = null;

    // Whole decode-and-transform rounds repeat while there is no result, both target sides are
    // positive and at least one side is still at or above its floor. Each exhausted round has
    // reduced the target, so the loop ends, returning null, once the target falls below the floor
    // or reaches zero.
    while (     dstWidth > 0
            &&    dstHeight > 0
            && (    dstWidth >= minDstWidth
                 || dstHeight >= minDstHeight )
            && dstBitmap == null) {

      final int maxTry = 3;

      // The first two failures clear the cache, the second also requesting garbage collection, and
      // retry unchanged. The third shrinks the target and recomputes the sample size for the next
      // outer round.
      for (int i = 0; i < maxTry; i++) {
          // a source decoded with another sample size is useless now
          if (srcBitmap != null) {
            // A source decoded at an unchanged sample size is kept across rounds, since only the
            // matrix scale differs; otherwise it is decoded again at the new sample size.
            if (oldInSampleSize != options.inSampleSize) {
              srcBitmap.recycle();
              srcBitmap = null;
            }
          }

          if (srcBitmap == null) {
            InputStream in = null;
            try {
              in = context.getContentResolver().openInputStream(imageUri);
              srcBitmap = BitmapFactory.decodeStream(in, null, options);
              if (srcBitmap == null) {
                // not decodable at any size
                return null;
              }
            } catch (OutOfMemoryError e) {
              if (srcBitmap != null) {
                srcBitmap.recycle();
                srcBitmap = null;
              }
              if (i == 0 || i == 1) {
                Cache.evictAll();
              }
              if (i == 1) {
                System.gc();
              }
              if (i == 2) {
                scale *= reductionMultiplier;
                // The compound assignment truncates the product back to int.
                dstWidth *= reductionMultiplier;
                dstHeight *= reductionMultiplier;
                oldInSampleSize = options.inSampleSize;
                options.inSampleSize = Math.max(1, (int) Math.pow(2, Math.floor(Math.log(1.0f / scale) / Math.log(2))));
              }
            } finally {
              if (in != null) {
                try {
                  in.close();
                } catch (IOException ignore) {
                  ;
                }
              }
            }
          }
          if (srcBitmap != null) {
            // we successfully reduced the bitmap by 2^n (maybe 2^0)
            break;
          }
        }

      if (srcBitmap != null) {
          for (int i = 0; i < maxTry; i++) {
            try {
              // This is the fraction left after sampling: a sample size of 2 at scale 0.3 leaves
              // 0.6, so the combined reduction is 0.3.
              final float fineScale = options.inSampleSize * scale;

              // then multiply with a float scale to reach the desired size
              Matrix matrix = new Matrix();
              matrix.postScale(fineScale, fineScale);
              if (orientation != 0) {
                matrix.postRotate(orientation);
              }
              // Filtering is on. createBitmap may return srcBitmap itself when the matrix leaves
              // it unchanged, and the cleanup at the end checks for that.
              dstBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix, true);
            } catch (OutOfMemoryError e) {
              if (dstBitmap != null) {
                dstBitmap.recycle();
                dstBitmap = null;
              }
              if (i == 0 || i == 1) {
                Cache.evictAll();
              }
              if (i == 1) {
                System.gc();
              }
              // A recomputed sample size makes the next outer round decode the source again if the
              // power of two changed.
              if (i == 2) {
                scale *= reductionMultiplier;
                dstWidth *= reductionMultiplier;
                dstHeight *= reductionMultiplier;
                oldInSampleSize = options.inSampleSize;
                options.inSampleSize = Math.max(1, (int) Math.pow(2, Math.floor(Math.log(1.0f / scale) / Math.log(2))));
              }
            }
            if (dstBitmap != null) {
              break;
            }
          }


      }
    }

    // The intermediate source is recycled only when a distinct result bitmap exists.
    if (dstBitmap != null) {
      if (srcBitmap != null) {
        if (srcBitmap != dstBitmap) {
          srcBitmap.recycle();
        }
      }
    }
    return dstBitmap;
  }

  /**
   * Single-attempt loader: decodes with the same power-of-two sample size and matrix and returns
   * null if the stream cannot be decoded. On out-of-memory it recycles the source and rethrows.
   */
  public static Bitmap loadScaleAndRotate(Context context, Uri uri, int srcWidth, int srcHeight, float scale, int dstWidth, int dstHeight, int orientation) throws FileNotFoundException, OutOfMemoryError {

    Bitmap bitmap = null;
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPurgeable = true;
    options.inInputShareable = true;
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    // first scale down by factor 2^n (BitmapFactory can do that much faster)
    options.inJustDecodeBounds = false;
    options.inSampleSize = Math.max(1, (int) Math.pow(2, Math.floor(Math.log(1.0f / scale) / Math.log(2))));

    final float fineScale = options.inSampleSize * scale;

    // then multiply with a float scale to reach the desired size
    Matrix matrix = new Matrix();
    matrix.postScale(fineScale, fineScale);
    if (orientation != 0) {
      matrix.postRotate(orientation);
    }

    InputStream in = null;
    try {
      Bitmap source = null;
      in = context.getContentResolver().openInputStream(uri);
      try {
          source = BitmapFactory.decodeStream(in, null, options);
          if(source != null) {
              bitmap = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
              // createBitmap can return the source itself, and recycling it in that case would
              // destroy the result.
              if (bitmap != source) {
                  source.recycle();
              }
          }
      } catch (OutOfMemoryError e) {
          if(source != null) {
              source.recycle();
          }
          throw e;
      }
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException ignore) {
        }
      }
    }
    return bitmap;
  }
}
