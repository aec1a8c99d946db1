/*
 * Persists the recording list to a private app file and renders a recording's raw PCM into a WAV
 * file with its speed and pitch applied. saveRecordings writes an int count followed by that many
 * serialized RecordInfo objects, and loadRecordings reads the same layout back, so the two must
 * stay in step. exportWav writes a 44-byte header with zero lengths, streams the audio through
 * Sonic, then patches the two length fields once the byte total is known. Errors are logged rather
 * than thrown: loading yields a possibly empty list and export reports its outcome through its
 * boolean result.
 */
package zalravik.voicechanger.util;

import android.content.Context;
import android.util.Log;

import zalravik.voicechanger.constants.AudioConstants;
import zalravik.voicechanger.model.RecordInfo;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.List;

import sonic.Sonic;

/**
 * Utility class deals with the files.
 */

public class RecordStorage {
    private static String logTag = "VoiceChangerFileUtils";

    //Load recordings from storage
    public static List<RecordInfo> loadRecordings(Context context){
        ObjectInputStream input = null;
        FileInputStream fis = null;
        int count;
        List<RecordInfo> list = new ArrayList<>();
        try {
            // On first run the file does not exist yet, which lands in the FileNotFoundException
            // handler and returns an empty list.
            fis = context.openFileInput("ZalravikVC");
            input = new ObjectInputStream(fis);

            // The leading count tells how many objects follow; saveRecordings writes it before the
            // objects.
            count = input.readInt();
            for(int i = 0 ; i < count ; i++) {
                try {
                    RecordInfo info = (RecordInfo) input.readObject();
                    File f = new File(info.getFilePath());
                    // Entries whose audio file has been deleted are dropped, so the returned list
                    // can be shorter than count; they stay in the stored file until it is
                    // rewritten.
                    if(f.exists()) {
                        list.add(info);
                    }
                } catch (ClassNotFoundException e) {
                    // An entry whose class cannot be resolved is skipped and reading goes on with
                    // the next object.
                    e.printStackTrace();
                }
            }
            if(input != null){
                try {
                    input.close();
                }catch (IOException e)
                {
                    Log.e(logTag, "getSerializableListData  IOException +" + e.getMessage());
                }
            }
            if(fis != null) fis.close();
        }catch (FileNotFoundException e) {
            Log.e(logTag, "getSerializableListData FileNotFoundException +" + e.getMessage());
        }
        catch (StreamCorruptedException e){
            Log.e(logTag, "getSerializableListData StreamCorruptedException +" + e.getMessage());
        }
        catch (IOException e){
            // An end of file reached before count objects are read also ends here, and the entries
            // read so far are still returned.
            Log.e(logTag, "getSerializableListData IOException +" + e.getMessage());
        } finally {
            // Runs on every path, so the streams are closed even when an exception stopped the
            // read loop.
            try{
                if(null != input)
                {
                    input.close();
                }
                if(fis != null) fis.close();
            } catch (IOException e) {
                Log.e(logTag, "getSerializableListData  IOException +" + e.getMessage());
            }
        }
        return list;
    }

    //Save recordings into storage
    public static void saveRecordings(Context context, List<RecordInfo> list){
        ObjectOutputStream output = null;
        FileOutputStream fos = null;
        try {
            // MODE_PRIVATE replaces any earlier content, so a successful save leaves exactly the
            // list passed in.
            fos = context.openFileOutput("ZalravikVC", Context.MODE_PRIVATE);
            output = new ObjectOutputStream(fos);

            // The count must come first, since loadRecordings reads it to know how many objects to
            // expect.
            output.writeInt(list.size());
            for (RecordInfo info : list) {
                output.writeObject(info);
            }
            if(output != null){
                try {
                    output.close();
                }catch (IOException e)
                {
                    Log.e(logTag, "savaSerializableListData IOException +" + e.getMessage());
                }
            }
            if(fos != null) fos.close();

        }catch (FileNotFoundException e) {
            Log.e(logTag, "savaSerializableListData FileNotFoundException +" + e.getMessage());
        }
        catch (IOException e){
            Log.e(logTag, "savaSerializableListData IOException +" + e.getMessage());
        } finally {
            try{
                if(null != output)
                {
                    output.close();
                }
            } catch (IOException e) {
                Log.e(logTag, "savaSerializableListData IOException +" + e.getMessage());
            }
        }
    }

    //Convert pcm file into wav file with speed and pitch.
    public static boolean exportWav(RecordInfo info, File outFile) {
        long totalAudioLen = 0;
        int sampleRate = AudioConstants.sampleRate;
        int channel = AudioConstants.defaultChannel;

        int bitPerSample = AudioConstants.bitDepth;
        // Bytes per second of audio; for example 44100 Hz, one channel and 16 bits give 44100 * 1
        // * 16 / 8 = 88200.
        int byteRate = sampleRate * channel * bitPerSample / 8;
        boolean ioFailed = false;

        InputStream is = null;
        try {
            is = new FileInputStream(new File(info.getFilePath()));
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile));

            // Standard 44-byte PCM WAV header with little-endian fields; both size fields start at
            // zero and are filled in after the audio is written.
            byte[] wavByte = new byte[44];
            wavByte[0] = 'R';
            wavByte[1] = 'I';
            wavByte[2] = 'F';
            wavByte[3] = 'F';
            // Chunk Size
            wavByte[4] = 0;
            wavByte[5] = 0;
            wavByte[6] = 0;
            wavByte[7] = 0;
            //Format
            wavByte[8] = 'W';
            wavByte[9] = 'A';
            wavByte[10] = 'V';
            wavByte[11] = 'E';
            //fmt Sub-Chunk
            wavByte[12] = 'f';
            wavByte[13] = 'm';
            wavByte[14] = 't';
            wavByte[15] = ' '; //空格
            //Data Length
            wavByte[16] = 16;
            wavByte[17] = 0;
            wavByte[18] = 0;
            wavByte[19] = 0;
            //Audio format (1 is linear quantization)
            wavByte[20] = 1;
            wavByte[21] = 0;
            //channel
            wavByte[22] = (byte) channel;
            wavByte[23] = 0;
            //SampleRate
            wavByte[24] = (byte) (sampleRate & 0xff);
            // Each 32-bit field is stored low byte first; for example 44100, which is 0x0000AC44,
            // becomes 0x44, 0xAC, 0x00, 0x00.
            wavByte[25] = (byte) ((sampleRate >> 8) & 0xff);
            wavByte[26] = (byte) ((sampleRate >> 16) & 0xff);
            wavByte[27] = (byte) ((sampleRate >> 24) & 0xff);
            //ByteRate
            wavByte[28] = (byte) (byteRate & 0xff);
            wavByte[29] = (byte) ((byteRate >> 8) & 0xff);
            wavByte[30] = (byte) ((byteRate >> 16) & 0xff);
            wavByte[31] = (byte) ((byteRate >> 24) & 0xff);
            //ByteAlign
            wavByte[32] = (byte) (channel * bitPerSample / 8);
            wavByte[33] = 0;
            //BitsPerSample(8bit、16bit)
            wavByte[34] = (byte) (bitPerSample & 0xff);
            wavByte[35] = 0;
            //Data Sub-Chunk
            wavByte[36] = 'd';
            wavByte[37] = 'a';
            wavByte[38] = 't';
            wavByte[39] = 'a';
            //Data Chunk Size
            wavByte[40] = 0;
            wavByte[41] = 0;
            wavByte[42] = 0;
            wavByte[43] = 0;

            try {
                // A failed header write is only printed, and the export carries on.
                bos.write(wavByte, 0, 44); //缓冲区中写入header
            } catch (IOException e) {
                e.printStackTrace();
            }

            Sonic sonic = new Sonic(sampleRate, channel);
            // Speed is multiplied by pitch so the pitch factor also changes tempo; speed 1.0 with
            // pitch 1.5 runs Sonic at speed 1.5 and pitch 1.5.
            sonic.setSpeed(info.getSpeed() * info.getPitch());
            sonic.setPitch(info.getPitch());

            byte[] bytes = new byte[1024];
            byte[] samplesOut = new byte[1024];
            int n = 0;
            // Each pass feeds up to 1024 input bytes to Sonic, or flushes it once read returns -1,
            // then drains whatever output is ready; the flushing pass is the last one.
            for (; ; ) {
                try {
                    n = is.read(bytes, 0, bytes.length);
                } catch (IOException e) {
                    Log.e(logTag, "PcmToWav  IOException +" + e.getMessage());
                    // A failed read ends the input like end of stream, and the export fails.
                    n = -1;
                    ioFailed = true;
                }
                if (n > 0) {
                    sonic.writeBytesToStream(bytes, n);
                } else {
                    sonic.flushStream();
                }

                // Converts the sample count to bytes at 2 bytes per sample per channel, so 300
                // samples on 2 channels give 1200 bytes.
                int available = sonic.samplesAvailable() * 2 * channel;
                if (available > 0) {
                    if (samplesOut.length < available) {
                        // The buffer is replaced by one twice the required size so that the next
                        // batches of similar size fit without another allocation.
                        samplesOut = new byte[2 * available];
                    }
                    sonic.readBytesFromStream(samplesOut, available);
                }
                // With no output ready, available is 0, so the total is unchanged and the write
                // below writes no bytes.
                totalAudioLen += available;
                try {
                    bos.write(samplesOut, 0, available); //缓冲区写入音频数据
                } catch (IOException e) {
                    Log.e(logTag, "PcmToWav  IOException +" + e.getMessage());
                    n = -1;
                    ioFailed = true;
                }
                // The loop ends only after the flush pass, so Sonic's remaining samples are
                // written before the header is patched.
                if (n < 0) {
                    break;
                }
            }
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Log.e(logTag, "PcmToWav  IOException +" + e.getMessage());
                    // If closing the input fails, the header is patched here and the method
                    // returns true, skipping the flush and close of the output below.
                    RandomAccessFile wavFile = new RandomAccessFile(outFile, "rw");
                    try {
                        //Total Length
                        wavFile.seek(4);
                        // writeInt writes big-endian, so reverseBytes makes the stored value
                        // little-endian as the header needs; 1000 audio bytes store 1044 at offset
                        // 4.
                        wavFile.writeInt(Integer.reverseBytes((int) (totalAudioLen + 44)));

                        Log.e(logTag, "文件长度:" + (totalAudioLen + 44));
                        Log.e(logTag, "音频长度:" + totalAudioLen);

                        //Data Chunk Size
                        wavFile.seek(40);
                        // Offset 40 holds the data chunk size, which is the audio byte count
                        // alone, without the header.
                        wavFile.writeInt(Integer.reverseBytes((int) (totalAudioLen)));
                        wavFile.close();
                    } catch (IOException e1) {

                    }

                    return true;
                }
            }

            if (bos != null) {
                try {
                    bos.flush();
                    bos.close();
                } catch (IOException e) {
                    Log.e(logTag, "PcmToWav  IOException +" + e.getMessage());
                    // A failed flush or close still patches the header, but the export reports
                    // failure.
                    RandomAccessFile wavFile = new RandomAccessFile(outFile, "rw");
                    try {
                        //Total Length
                        wavFile.seek(4);
                        wavFile.writeInt(Integer.reverseBytes((int) (totalAudioLen + 44)));

                        Log.e(logTag, "文件长度:" + (totalAudioLen + 44));
                        Log.e(logTag, "音频长度:" + totalAudioLen);

                        //Data Chunk Size
                        wavFile.seek(40);
                        wavFile.writeInt(Integer.reverseBytes((int) (totalAudioLen)));
                        wavFile.close();
                    } catch (IOException e1) {

                    }
                    return false;
                }
            }

            // Reopens the finished file to fill in the two size fields left at zero in the header;
            // a failure while patching is ignored.
            RandomAccessFile wavFile = new RandomAccessFile(outFile, "rw");
            try {
                //Total Length
                wavFile.seek(4);
                wavFile.writeInt(Integer.reverseBytes((int) (totalAudioLen + 44)));

                Log.e(logTag, "文件长度:" + (totalAudioLen + 44));
                Log.e(logTag, "音频长度:" + totalAudioLen);

                //Data Chunk Size
                wavFile.seek(40);
                wavFile.writeInt(Integer.reverseBytes((int) (totalAudioLen)));
                wavFile.close();
            } catch (IOException e1) {

            }
        }catch(FileNotFoundException e){
            Log.e(logTag, "PcmToWav  FileNotFoundException +" + e.getMessage());
            try {
                if (is != null) is.close();
            } catch (IOException e1) {
            }
            // A missing input or output file, or a failed read, write or flush, yields false.
            return false;
        }
        // True only if every read and write in the loop succeeded.
        return !ioFailed;
    }
}
