/*
 * Extracts the base64 preview image embedded in an EPS file's XMP metadata and saves it as a PNG
 * thumbnail, off the UI thread. doInBackground copies the source Uri into the temp folder and
 * derives the PNG name from the path passed as the first parameter. It then hands both files to
 * the line scanner, which decodes the collected text through writeToFile each time the text grows.
 * Any failure, including a missing or empty PNG afterward, is stored in mException rather than
 * thrown. onPostExecute then reports either that exception or the PNG path to the Callback on the
 * UI thread.
 */
package com.rallefen.psdepsviewer.eps;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import com.rallefen.psdepsviewer.Cons;
import com.rallefen.psdepsviewer.FileHelper;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

//get the embedded eps preview, change it to png and save it to the eps thumb folder

public class LoadEPSFileTask extends AsyncTask<String,Void,String> {
  private static final String TAG = "loadTask";
  private final Callback mCallback;
  private final Context mContext;
  /**
   * Set only by doInBackground. Its presence alone decides which callback onPostExecute invokes,
   * whatever path was returned.
   */
  private Exception mException;
  /**
   * Opening and closing tags of the image element with the xmpGImg prefix; start1 and end1 cover
   * the xapGImg prefix. allEnd matches any closing tag and ends the image text when neither
   * specific end tag appears on a line.
   */
  String start = "<xmpGImg:image>";
  String end = "</xmpGImg:image>";
  String allEnd = "</";

  private  String start1 = "<xapGImg:image>";
  private  String end1 = "</xapGImg:image>";

  Uri uri;
  SharedPreferences share;

  /**
   * When the task finishes without being cancelled, exactly one of these two methods is called, on
   * the UI thread.
   */
  public interface Callback {
    void onDownloadComplete(String result);

    void onError(Exception e);
  }

  public LoadEPSFileTask(Context context, Uri u, Callback callback) {
    mContext = context;
    mCallback = callback;
    uri = u;
    share = PreferenceManager.getDefaultSharedPreferences(context);
  }

  @Override
  protected void onPostExecute(String result) {
    super.onPostExecute(result);
    if (mException != null) {
      mCallback.onError(mException);
    } else {

      mCallback.onDownloadComplete(result);
    }
  }

  @Override
  protected String doInBackground(String... param) {
    // The copy is named after the Uri's file name inside the temp folder. PsActivity builds the
    // same path and passes it here as param[0].
    File tempDir = mContext.getExternalFilesDir(Cons.EPS_TEMP_FILES_PATH);
    String tempPath = tempDir + "/" +
      FileHelper.getInstance(mContext).getFileName(uri);

    File file = new File(param[0]);
    String filePathConverted = "";

    if (!isCancelled()) {
      try {
        File tempFile = new File(tempPath);
        // Canonical paths resolve names such as "../x". A copy target that lands outside tempDir
        // is rejected, and the exception ends in onError through mException.
        if (!isInsideDir(tempDir, tempFile)) {
          throw new IOException("invalid file name");
        }
        //copy uri to temp file
        FileHelper.getInstance(mContext).copy(uri,tempFile);
        String fileName = file.getName();
        // Everything after the first dot is treated as the extension, and every occurrence of it
        // is replaced. "logo.eps" gives "logo.png", "a.b.eps" gives "a.png", and a name without a
        // dot becomes just "png" because indexOf returns -1 and substring(0) is the whole name.
        String format = fileName.substring((fileName.indexOf(".") + 1));
        String newFile = fileName.replace(format, "png");
        File f = mContext.getExternalFilesDir(Cons.EPS_THUMB_PATH);
        String fileDir = f.getAbsolutePath();

        File pngPath = new File(fileDir, newFile);
        getEPSStringBufferredAndConvertTo64(tempFile, pngPath);
        filePathConverted = pngPath.getAbsolutePath();
        Log.d(TAG, "loadTask onBack file " + filePathConverted);
        // The scanner swallows its own errors, so a non-empty PNG on disk is the only sign of
        // success.
        if (!pngPath.exists()||pngPath.length()==0) {
          Log.d(TAG, "loadTask onBack error " + filePathConverted);

          throw new Exception("unsupported file");
        }


      } catch (Exception e) {

        mException = e;



      }
    }
    Log.d(TAG, "loadTask onBack");
    // This is the PNG path even when mException is set. It stays empty only when the task was
    // cancelled before starting work, and then AsyncTask calls onCancelled instead of
    // onPostExecute.
    return filePathConverted;

  }


  //reads the embedded base64 image line by line and writes it as png
  public String getEPSStringBufferredAndConvertTo64(File f, File  imageFileDest) {
    String data = "";

    try (FileInputStream fis = new FileInputStream(f);
      InputStreamReader in = new InputStreamReader(fis);
      BufferedReader buff = new BufferedReader(in)) {

      // check is true while inside an image element. It turns on at a start tag and off at the
      // first closing tag, while data keeps growing line by line.
      boolean check = false;
      String line = "";
      while ((line = buff.readLine()) != null) {

        if (line.contains(start1) || line.contains(start)) {
          if (line.contains(start)) {
            Log.d(TAG, "loadTask start /" + start);
            // Drops everything up to and including the start tag, so the rest of the same line
            // flows into the image-data branch below. For "<xmpGImg:image>abc</xmpGImg:image>" the
            // remainder is "abc</xmpGImg:image>", and data becomes "abc" in one pass.
            line = line.substring(line.indexOf(start) + start.length(), line.length());
            check = true;}

          if(line.contains(start1)){
            Log.d(TAG, "loadTask start1 /" + start1);
            line = line.substring(line.indexOf(start1) + start1.length(), line.length());
              check = true;}
        }
          // read the image data
            if (check) {

              // The element's own end tags are tested before allEnd. The generic "</" cut applies
              // only when neither specific end tag is on the line.
              if (line.contains(end1) || line.contains(end) || line.contains(allEnd)) {
                Log.d(TAG, "loadTask end");

                if (line.contains(end)) {
                  // XMP stores the line breaks inside the base64 text as the entity &#xA;. They
                  // are turned back into newline characters before decoding.
                  data = data + line.substring(0, line.indexOf(end)).replace("&#xA;", "\n");
                  Log.d(TAG, "loadTask end " + end);
               writeToFile(data,imageFileDest);
                  check = false;

                }
                else if (line.contains(end1)) {
                  data = data + line.substring(0, line.indexOf(end1)).replace("&#xA;", "\n");
                  Log.d(TAG, "loadTask end1 " + end1);
                 writeToFile(data,imageFileDest);

                  check = false;
                }

                else if(line.contains(allEnd)) {
                  data = data + line.substring(0, line.indexOf(allEnd)).replace("&#xA;", "\n");
                  Log.d(TAG, "loadTask endall " + allEnd);
                 writeToFile(data,imageFileDest);

                  check = false;
                }

              }
              else{
                // A middle line is appended and the whole text is decoded again at once. Once the
                // collected text forms a decodable image, the PNG is rewritten after every further
                // line.
                data = data + line.replace("&#xA;", "\n");
                writeToFile(data,imageFileDest);
              }
            }
            else {
              //          read metadata phase
              Log.d(TAG, "loadTask buffer");
            }
        }


      } catch(Exception e){

        Log.d(TAG, "loadTask buffer err " + e.getMessage());
      }

    return data;
  }





  /**
   * Block-based variant of the tag search. It reads chunks of getReadingBlock bytes, re-decodes
   * everything read so far as UTF-8, and stops at the first end tag after a start tag, returning
   * the text after the start tag. An empty file gives a zero-size block, read returns 0, and "" is
   * returned.
   */
  private String copyInputStreamToFile(String fileName) throws IOException {

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    File file = new File(fileName);
    InputStream is = new FileInputStream(file);
    String base64EncodeString = "";
    String totalString = "";

    // read bytes from the file block by block

    int blockSize = getReadingBlock(file);

    byte[] byteArray = new byte[blockSize];
    while (is.read(byteArray) > 0) {
      baos.write(byteArray, 0, byteArray.length);
      baos.flush();
      totalString = new String(baos.toByteArray(), StandardCharsets.UTF_8);

      // No start tag yet, so keep reading. The whole buffer is re-scanned after each block, so a
      // tag split across two blocks is still found.
      if (!totalString.contains(start1) && !totalString.contains(start)) {
        //          read metadata phase
        continue;
      }

      if (totalString.contains(end1) || totalString.contains(end)) {
        if (totalString.contains(start)) {
          base64EncodeString = totalString.substring(totalString.indexOf(start) + start.length(), totalString.length());
        } else {
          base64EncodeString = totalString;
        }
        if (base64EncodeString.contains(start1)) {
          base64EncodeString = base64EncodeString.substring(base64EncodeString.indexOf(start1) + start1.length(), base64EncodeString.length());
        }
        break;
      }

      // Inside the image with no closing tag seen yet: keep the whole buffer as the current
      // candidate and read on.
      if (!totalString.contains(allEnd)) {
        base64EncodeString = totalString;
        continue;
      }

      if (totalString.contains(start)) {
        base64EncodeString = totalString.substring(totalString.indexOf(start) + start.length(), totalString.length());
      } else {
        base64EncodeString = totalString;
      }
      if (base64EncodeString.contains(start1)) {
        base64EncodeString = base64EncodeString.substring(base64EncodeString.indexOf(start1) + start1.length(), base64EncodeString.length());
      }
      break;
    }
    baos.close();
    is.close();
    return base64EncodeString;

  }

  /**
   * True only for paths strictly below dir. dir itself fails, and the added separator keeps a
   * sibling such as "temp2" from matching the base "temp".
   */
  private static boolean isInsideDir(File dir, File target) throws IOException {
    String base = dir.getCanonicalPath();
    String path = target.getCanonicalPath();
    return path.startsWith(base + File.separator);
  }

  private int getReadingBlock(File file) {
    // The block is 20% of the file size, capped at a twentieth of the heap limit. For a 10 MB file
    // and a 256 MB heap that is min(2 MB, about 12.8 MB) = 2 MB.
    int blockSize = (int) (file.length() * 0.2);
    int max = (int) Runtime.getRuntime().maxMemory() / 20;
    return (blockSize > max) ? max : blockSize;
  }

  private void writeToFile(String base64EncodeString, File fileDest) {

      try {
        // Decodes the whole collected text on each call. BitmapFactory returns null for bytes it
        // cannot decode, and the compress call then throws into the catch before the destination
        // is opened, so the previous PNG stays as it was.
        byte[] decodedString = Base64.decode(base64EncodeString,Base64.NO_WRAP);
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The quality argument has no effect for lossless PNG. The whole image is buffered in
        // memory before the destination file is opened and overwritten.
        bitmap.compress(Bitmap.CompressFormat.PNG,100,baos);

        OutputStream fos = new FileOutputStream(fileDest);
        baos.writeTo(fos);

        baos.close();
        fos.close();

      } catch (Exception e) {
        // data still missing its later lines decodes to no bitmap; the next line tries again
        e.printStackTrace();
      }

  }
}
