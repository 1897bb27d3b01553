/*
 * Writes text to a file as gzip data, and reads gzip data back as text from either a file or a
 * Base64 string. Both readers wrap their source in a GZIPInputStream and pass it to
 * uncompressStream, which reads to the end and closes the stream. Every public method logs
 * exceptions and swallows them. The writer reports failure by returning false, and the readers
 * return an empty string.
 */
package com.brarovan.racer01;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CSRCompress {
    public static CSRCompress sInstance;
    /**
     * Creates the shared instance on the first call and returns that same object on every later
     * call.
     */
    public static CSRCompress Instance() {
        if (sInstance == null){
            sInstance = new CSRCompress();
        }
        return sInstance;
    }

    public boolean ZLIBCompressTextToFile(String destinationPath, String text) {
        Log.d("CSR", "ZLIBCompressTextToFile " + destinationPath );

        try (FileOutputStream fileOutputStream = new FileOutputStream(
                    new File(destinationPath))) {

            GZIPOutputStream gZIPOutputStream = new GZIPOutputStream(
                    fileOutputStream);

            // getBytes uses the platform default charset, and uncompressStream decodes with the
            // same default, so a round trip only keeps the text intact when both ends run with the
            // same default.
            gZIPOutputStream.write(text.getBytes());
            // Closing the gzip stream finishes the deflate data and writes the gzip trailer;
            // without this the file would be cut short. Try-with-resources then closes the file
            // stream again.
            gZIPOutputStream.close();
        }
        catch(Exception e)
        {
            Log.e("CSR", "Caught unexpected exception " + e.getMessage());
            // Any failure gives false, including a missing parent directory or a write error.
            return false;
        }
        return true;
    }

    public String ZLIBDecompressTextFromCompressedBase64Data(String compressedText)
    {
        Log.d("CSR", "ZLIBDecompressTextFromCompressedBase64Data ");
        // Stays empty when decoding or decompression fails, so a caller cannot tell failure apart
        // from compressed empty text.
        String output = "";
        try{
            // Input that is not valid Base64 throws IllegalArgumentException, which the catch
            // below handles.
            byte[] bytes = Base64.decode(compressedText, Base64.DEFAULT);

            ByteArrayInputStream byteArrayInputStream =
                    new ByteArrayInputStream(bytes);

            GZIPInputStream gZIPInputStream = new GZIPInputStream(
                    byteArrayInputStream);
            output = uncompressStream(gZIPInputStream);
        }
        catch(Exception e)
        {
            Log.e("CSR", "Caught unexpected exception " + e.getMessage());
        }
        return output;
    }

    public String ZLIBDecompressTextFromFile(String sourcePath)
    {
        Log.d("CSR", "ZLIBDecompressTextFromFile " + sourcePath );
        String output = "";
        try (FileInputStream fileInputStream = new FileInputStream(
                    new File(sourcePath))) {

            GZIPInputStream gZIPInputStream = new GZIPInputStream(
                    fileInputStream);

            output = uncompressStream(gZIPInputStream);
        }
        catch(Exception e)
        {
            Log.e("CSR", "Caught unexpected exception " + e.getMessage());
        }
        return output;
    }

    // Reads the whole stream, growing the buffer in 32 KB steps.
    private String uncompressStream(GZIPInputStream input) throws IOException{
        int totalRead = 0;
        int bufferSize = 0;
        byte[] buffer = new byte[0];

        while(true){
            // On the first pass totalRead and the length are both 0, so the first 32768-byte
            // buffer is allocated here. For 40000 bytes of output, the first buffer fills at
            // 32768, it grows to 65536, the next read adds 7232, and then read returns -1.
            if (totalRead == buffer.length) {
                bufferSize += 128 * 256;
                buffer = Arrays.copyOf(buffer, bufferSize);
            }
            int readCount = input.read(buffer, totalRead, buffer.length - totalRead);
            if (readCount > 0) {
                totalRead += readCount;
            }
            else
            {
                break;
            }
        }
        input.close();
        // Trims the unused tail so the string holds only the totalRead bytes actually read.
        byte[] outbuf = Arrays.copyOf(buffer, totalRead);
        return new String(outbuf);
    }
}
