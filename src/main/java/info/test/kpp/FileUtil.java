/*
 * Copies data between files or streams and turns asset streams into bitmaps. Each helper closes
 * the streams or channels it is given, whether the work succeeds or fails.
 */
package info.test.kpp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;

public class FileUtil {

    public static void copy(FileInputStream inputStream, FileOutputStream outputStream) throws IOException {
        FileChannel inChannel = inputStream.getChannel();
        FileChannel outChannel = outputStream.getChannel();
        try {
            // Sends the whole input, from position 0 up to its current size, to the output channel
            // in one call.
            inChannel.transferTo(0, inChannel.size(), outChannel);
        } finally {
            // Nested finally blocks close the output channel even when closing the input throws.
            try {
                if (inChannel != null)
                    inChannel.close();
            } finally {
                if (outChannel != null)
                    outChannel.close();
            }
        }
    }

    public static void copy(InputStream inStream, OutputStream outStream) throws IOException {
        try {
            byte[] buffer = new byte[1024];
            int length;
            // Copies in chunks of up to 1024 bytes until read signals end of stream with -1.
            while ((length = inStream.read(buffer)) > 0) {
                outStream.write(buffer, 0, length);
            }
        } finally {
            // Output is flushed and closed before input. Each close sits in its own finally, so
            // one failing close does not skip the next.
            try {
                if (outStream != null) {
                    try {
                        outStream.flush();
                    } finally {
                        outStream.close();
                    }
                }
            } finally {
                if (inStream != null) {
                    inStream.close();
                }
            }
        }
    }

    /**
     * Opens both files; the stream overload closes them. When the output can't be opened, the
     * input is closed before the error is passed on.
     */
    public static void copy(String srcPath, String destPath) throws IOException {
        FileInputStream inStream = new FileInputStream(srcPath);
        FileOutputStream outStream;
        try {
            outStream = new FileOutputStream(destPath);
        } catch (IOException e) {
            inStream.close();
            throw e;
        }
        // Both variables are file streams, so Java resolves this call to the FileChannel overload,
        // which copies with transferTo.
        copy(inStream, outStream);
    }

    /**
     * Decodes an opened asset into a bitmap and closes it. A null stream, from an asset that could
     * not be opened, gives null.
     */
    public static Bitmap decodeAndClose(InputStream stream) {
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // A failed close is only printed, and the decoded bitmap is still returned.
                e.printStackTrace();
            }
        }
        return bitmap;
    }

}
