/*
 * Sends one framed, encrypted POST request per task on a background thread and turns the reply
 * into a stream holding a length int, a result byte and an optional body, while keeping a small
 * set of persisted play statistics. run picks a command byte and a fallback error code from the
 * task type, and execute calls sendRequest and parses what it returns. sendRequest builds the
 * plain header plus payload, encrypts it through Mid, and sends it after three 0x05 bytes and an
 * int length; it then scans the reply for the same framing before decrypting. Failures at any
 * stage come back in the same layout, through errorStream or the catch in execute, so callers read
 * resultCode and responseStream either way. The static statistics and flags are shared by every
 * task, and an upload task (type 0) marks them pending in the record store before sending and
 * clears them only after a zero result.
 */
package app.ui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import z.playw.bubbles.Mid;

public final class RequestTask implements Runnable {
   /**
    * Static, so the switch to 2 made in sendRequest when zedId is missing carries over to every
    * later request.
    */
   public static byte authType = 1;
   /**
    * Persisted flag set to 1 while an upload task's request is in flight or has failed, and reset
    * to 0 only after a zero result.
    */
   public static byte uploadPending = 0;
   public static byte sessionCount = 0;
   private static long totalSeconds = 0L;
   private static int statA = 0;
   private static int statB = 0;
   private static int statC = 0;
   private int taskType = 0;
   private byte errorCode = 0;
   /**
    * Starts at 6 and is set to 6 again on any failure, so a task type that sends nothing (1 or
    * unknown) also reports 6.
    */
   public int resultCode = 6;
   public ByteArrayInputStream responseStream;
   public ByteArrayOutputStream requestStream;
   /**
    * Kept at -1 while scanning the reply; it then holds the encrypted length read after the
    * markers and, once decrypted, the plain length.
    */
   public long responseLength;
   /**
    * Static and cleared at the start of each sendRequest, so it only holds the trace of the most
    * recent request from any task.
    */
   public static StringBuffer responseLog = new StringBuffer();
   public static StringBuffer responseText = new StringBuffer();
   public HttpConnection connection = null;

   public RequestTask(int taskType, ByteArrayOutputStream requestStream) {
      this.taskType = taskType;
      this.requestStream = requestStream;
   }

   /**
    * Chooses the command byte sent to the server and the byte placed in responseStream if execute
    * fails; type 1 and unknown types do nothing.
    */
   public final void run() {
      switch(this.taskType) {
      case 0:
         this.errorCode = -3;
         this.execute((byte)112);
         return;
      case 1:
      default:
         break;
      case 2:
         this.errorCode = -2;
         this.execute((byte)1);
         return;
      case 3:
         this.errorCode = -1;
         this.execute((byte)3);
         return;
      case 4:
         this.errorCode = -3;
         this.execute((byte)112);
      }

   }

   private void execute(byte command) {
      try {
         switch(this.taskType) {
         case 0:
            // Saved before sending, so a crash or failure during the request leaves the pending
            // flag set in the record store.
            uploadPending = 1;
            saveStats();
         }

         DataInputStream input = this.sendRequest(command, this.requestStream);
         // The reply starts with an int counting the result byte plus the body; errorStream's
         // bytes 0,0,0,2,6,c give length 2, resultCode 6 and a one-byte body c.
         int length = input.readInt();

         this.resultCode = input.read();
         if (this.resultCode == 0) {
            switch(this.taskType) {
            case 0:
               uploadPending = 0;
               // A byte counter: incrementing from -1 wraps to 0, which is replaced by 1, so the
               // count is never 0 after a success.
               ++sessionCount;
               if (sessionCount == 0) {
                  sessionCount = 1;
               }

               // Counters are zeroed and saved only after a zero result, so a failed upload leaves
               // them accumulated.
               resetStats();
               saveStats();
            }
         }

         if (length - 1 > 0) {
            // A declared body longer than the buffered data is treated as corrupt; the throw lands
            // in the catch below.
            if (length - 1 > input.available()) {
               throw new IOException();
            }

            byte[] body = new byte[length - 1];

            for(int i = 0; i < body.length; ++i) {
               body[i] = input.readByte();
            }

            this.responseStream = new ByteArrayInputStream(body);
         }

         input.close();
      } catch (Exception e) {
         // Any failure, even one after a zero result, ends with resultCode 6 and a one-byte body
         // holding the task's errorCode.
         this.resultCode = 6;
         byte[] fallback = new byte[]{this.errorCode};
         this.responseStream = new ByteArrayInputStream(fallback);
      }

   }

   /**
    * Returns a stream in the layout execute expects, whether it comes from the decrypted reply,
    * the raw reply or errorStream.
    */
   private DataInputStream sendRequest(byte command, ByteArrayOutputStream payloadStream) {
      responseLog.delete(0, responseLog.length());
      responseText.delete(0, responseText.length());
      responseText.append("TXT: ");
      DataOutputStream out = null;
      byte[] payload = payloadStream.toByteArray();

      OutputStream connectionOut;
      try {
         this.connection = (HttpConnection)Connector.open(Mid.miextUrl, Connector.READ_WRITE, true);
         this.connection.setRequestMethod("POST");
         this.connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
         int responseCode;
         // With zedId null, a 4-char userId and a 10-char token, this gives 6+0+1+4+1+10+8 = 30,
         // and a 20-byte payload makes totalLength 50.
         int headerLength = 6 + (Mid.zedId == null ? 0 : Mid.zedId.length()) + 1 + Mid.userId.length() + 1 + Mid.token.length() + 8;
         int totalLength = headerLength + payload.length;
         ByteArrayOutputStream plainBuffer = new ByteArrayOutputStream();
         out = new DataOutputStream(plainBuffer);
         out.writeInt(totalLength);
         out.writeShort(command);
         out.writeByte(0);
         out.writeByte(0);
         // An empty or missing zedId forces auth type 2.
         if (Mid.zedId == null || Mid.zedId.length() == 0) {
            authType = 2;
         }

         out.writeByte(authType);
         out.write(Mid.toLengthPrefixed(Mid.zedId));
         out.write(Mid.toLengthPrefixed(Mid.userId));
         out.write(Mid.toLengthPrefixed(Mid.token));
         out.writeLong(Mid.lastSaveTime);
         out.write(payload);
         // Only the header and payload are encrypted; the marker bytes and the length written next
         // stay plain.
         byte[] encrypted = Mid.encryptBytes(plainBuffer.toByteArray());
         // three marker bytes plus the int length of the encrypted body
         int contentLength = 5 + 1 + 1 + encrypted.length;
         // A 32-byte encrypted block gives a Content-length of 39.
         this.connection.setRequestProperty("Content-length", String.valueOf(contentLength));
         ByteArrayOutputStream framedBuffer = new ByteArrayOutputStream();
         out = new DataOutputStream(framedBuffer);
         out.writeByte(5);
         out.writeByte(5);
         out.writeByte(5);
         out.writeInt(encrypted.length);
         out.write(encrypted);
         connectionOut = this.connection.openDataOutputStream();
         byte[] framed = framedBuffer.toByteArray();
         connectionOut.write(framed, 0, framed.length);
         out.close();
         framedBuffer.close();
         payloadStream.close();
         connectionOut.flush();
         connectionOut.close();
         // Any status other than HTTP 200 skips the reply and falls through to errorStream with
         // -6.
         if ((responseCode = this.connection.getResponseCode()) == HttpConnection.HTTP_OK) {
            this.responseLength = -1L;
            InputStream in = this.connection.openInputStream();
            DataInputStream dataIn = new DataInputStream(in);
            int markerCount = 0;

            // Scan for three consecutive 0x05 marker bytes, followed by the encrypted body length.
            while(true) {
               int read;
               do {
                  // This loop is left when three markers have been seen or the stream ends; either
                  // way the body or fallback handling runs instead of further marker reads.
                  while(markerCount == 3 || (read = in.read()) == -1) {
                     responseLog.append("-LEN ").append(this.responseLength).append(" ");
                     // A responseLength still at -1 means the stream ended before three
                     // consecutive 0x05 bytes were found.
                     if (this.responseLength != -1L) {
                        // A negative int after the markers counts as a malformed reply and goes to
                        // the catch, giving -5.
                        if (this.responseLength < 0L) {
                           throw new IOException();
                        }

                        ByteArrayOutputStream bodyBuffer = new ByteArrayOutputStream();

                        // Reads exactly responseLength bytes; the sequence 7,5,5,5 followed by the
                        // int 16 leads to 16 body bytes being read and decrypted, and an early end
                        // of stream throws.
                        for(long i = 0L; i < this.responseLength; ++i) {
                           int bodyByte = in.read();
                           if (bodyByte == -1) {
                              throw new IOException();
                           }

                           bodyBuffer.write(bodyByte);
                           responseLog.append((byte)bodyByte);
                           responseLog.append(" ");
                           responseText.append(Character.toUpperCase((char)(byte)bodyByte));
                        }

                        byte[] body = bodyBuffer.toByteArray();
                        byte[] decrypted = Mid.decryptBytes(body);
                        this.responseLength = decrypted.length;
                        ByteArrayInputStream decryptedStream = new ByteArrayInputStream(decrypted);
                        dataIn.close();
                        in.close();
                        this.connection.close();
                        DataInputStream result = new DataInputStream(decryptedStream);
                        return result;
                     }

                     // Without markers, the rest of the stream is returned unencrypted; the bytes
                     // consumed while scanning are not part of it.
                     responseLog.append("PWHEADER NOT FOUND");
                     ByteArrayOutputStream rawBuffer = new ByteArrayOutputStream();
                     int rawByte = 0;

                     while((rawByte = in.read()) != -1) {
                        rawBuffer.write(rawByte);
                        responseLog.append(rawByte);
                        responseLog.append(" ");
                        responseText.append(Character.toUpperCase((char)rawByte));
                     }

                     dataIn.close();
                     in.close();
                     this.connection.close();
                     ByteArrayInputStream rawStream = new ByteArrayInputStream(rawBuffer.toByteArray());
                     DataInputStream result = new DataInputStream(rawStream);
                     return result;
                  }

                  responseLog.append(read);
                  responseLog.append(" ");
                  responseText.append(Character.toUpperCase((char)read));
                  // Any byte other than 0x05 restarts the count, so 5,5,7,5 leaves markerCount at
                  // 1 rather than 3.
                  if (read != 5) {
                     markerCount = 0;
                  }
               } while(read != 5);

               ++markerCount;
               if (markerCount == 3) {
                  // The int length directly follows the third marker and is read through dataIn,
                  // which wraps the same stream.
                  this.responseLength = dataIn.readInt();
               }
            }
         }

         try {
            out.close();
            this.connection.close();
         } catch (Exception closeError) {
            this.resultCode = 6;
         }

         responseLog.append(responseCode);
         // -6 marks a non-200 HTTP status.
         return this.errorStream((byte)-6);
      } catch (Exception e) {
         try {
            this.connection.close();
            out.close();
         } catch (Exception closeError) {
            this.resultCode = 6;
         }

         // -5 marks an exception while connecting, writing or reading.
         return this.errorStream((byte)-5);
      }
   }

   private DataInputStream errorStream(byte code) {
      // Int length 2, result byte 6, then the single code byte, matching the parse in execute.
      byte[] bytes = new byte[]{0, 0, 0, 2, 6, code};
      this.responseStream = new ByteArrayInputStream(bytes);
      return new DataInputStream(this.responseStream);
   }

   /**
    * Loads first so the additions apply to the stored totals, then saves; elapsedMillis is
    * truncated, so 2500 ms adds 2 seconds.
    */
   public static void addStats(long elapsedMillis, int deltaA, int deltaB, int deltaC) {
      loadStats();
      totalSeconds += elapsedMillis / 1000L;
      statA += deltaA;
      statB += deltaB;
      statC += deltaC;
      saveStats();
   }

   private static void resetStats() {
      totalSeconds = 0L;
      statA = 0;
      statB = 0;
      statC = 0;
   }

   /**
    * Writes 22 bytes: two flag bytes, a long and three ints, in the order loadStats reads them
    * back.
    */
   public static void writeStats(DataOutputStream out) throws IOException {
      out.writeByte(uploadPending);
      out.writeByte(sessionCount);
      out.writeLong(totalSeconds);
      out.writeInt(statA);
      out.writeInt(statB);
      out.writeInt(statC);
   }

   /**
    * Errors are only printed, so a failed save leaves memory and the store out of step.
    */
   private static void saveStats() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         writeStats(out);
         Mid.writeRecordStream("hmgs", buffer);
         out.close();
         buffer.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * A missing record or any read error resets all values to zero and writes them back.
    */
   public static void loadStats() {
      try {
         DataInputStream in;
         if ((in = Mid.openRecordStream("hmgs")) != null) {
            uploadPending = in.readByte();
            sessionCount = in.readByte();
            totalSeconds = in.readLong();
            statA = in.readInt();
            statB = in.readInt();
            statC = in.readInt();
            return;
         }

         uploadPending = 0;
         sessionCount = 0;
         resetStats();
         saveStats();
      } catch (Exception e) {
         uploadPending = 0;
         sessionCount = 0;
         resetStats();
         saveStats();
      }

   }
}
