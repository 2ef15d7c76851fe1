/*
 * Encrypts and decrypts files with AES through the JCE Cipher API, streaming them in 1024-byte
 * chunks and reporting progress, completion and sharing through app events. Start methods clear
 * the shared static stop flag and some set isCrypting, then call encrypt, encryptMultiFiles or
 * decrypt. Those build a cipher from KeyManager's key and hand the streams to crypt or
 * cryptMultiFiles. Most file work uses AES/CBC/PKCS5Padding with an IV of one zero-filled block;
 * when CBC decryption fails, the file is read again with AES/ECB and rewritten in CBC. The model
 * value picks the output location, whether progress appears, and which finishing events are sent.
 */
package quasanix.security.core;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import quasanix.security.R;
import quasanix.security.application.SApplication;
import quasanix.security.db.DBUtils;
import quasanix.security.db.models.SFile;
import quasanix.security.event.Actions;
import quasanix.security.event.EventHelper;
import quasanix.security.event.PopMenuEvent;
import quasanix.security.utils.FileUtils;
import quasanix.security.utils.IThumbnailUtils;
import quasanix.security.views.CustomView.CustomToast;
import quasanix.security.views.activity.progress.ProgressActivity;

public class Aes {

    private static String TAG = "Aes";

    /**
     * Model values set behaviour: 0 (normal), 1 (share) and 3 (free encrypt) get the progress
     * screen and progress events in crypt. Value 2 gets neither, and in decrypt it writes to the
     * external storage root instead of a private app file.
     */
    public static final int MODEL_NORMAL = 0;
    private static final int MODEL_DECRYPT_TO_SDCARD = 2;
    /**
     * Restore shares the value 2 with the private decrypt-to-SD-card model, so a restore passed to
     * decrypt writes the plaintext under the external storage directory, and crypt shows no
     * progress for it.
     */
    public static final int MODEL_RESTORE = MODEL_DECRYPT_TO_SDCARD;
    public static final int MODEL_SHARE = 1;

    public static final int MODEL_FREE_ENCRYPT = 3;

    /**
     * Shared by all threads. stop() sets it, each start method clears it, and every chunk loop
     * checks it before reading. So one stop() ends whichever run is active, and a new start clears
     * an earlier stop.
     */
    private static boolean stop;

    /**
     * Set by the context-based start methods and cleared in their finally blocks or by stop().
     * doDecrypt2InternalStorage, restoreDecrypt and the key-based start methods leave it
     * unchanged.
     */
    public static boolean isCrypting;

    public static final String seq = "sfwetwetewgsdg";

    //算法/模式/补码方式
    private static final String AES_CBC = "AES/CBC/PKCS5Padding";
    private static final String AES_ECB = "AES/ECB/PKCS5Padding";

    /**
     * Threshold in bytes (5 × 1024 × 1024). Only inputs strictly larger open ProgressActivity, so
     * a file of exactly 5242880 bytes runs without one.
     */
    private static long DEFAULT_FILE_SIZE = 5242880;  // 5Mb

    /**
     * 在后台线程执行加密
     *
     * @param file        加密文件
     * @param encrypyName
     * @param model       模式
     */
    public static void startEncrypt(final Context context, final String file, final String encrypyName, final int model) {
        // The body runs on a new thread, so exceptions never reach the caller and are only
        // printed. The finally block still clears isCrypting and removes the task entry when
        // encryption throws.
        Runnable runnable = () -> {
            Log.i(TAG, "后台运行加密线程");
            try {
                stop = false;
                isCrypting = true;
                // The task is registered and removed under the same encrypted name, so the add in
                // the try and the remove in finally stay paired.
                ProcessingTask.addTask(encrypyName);
                encrypt(file, encrypyName, context, model);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                isCrypting = false;
                ProcessingTask.rmTask(encrypyName);
            }
        };
        new Thread(runnable).start();
    }

    /**
     * 批量加密
     *
     * @param context
     * @param files
     * @param model
     * @param encryptNames
     */
    public static void startEncryptMutiFiles(final Context context, final List<String> files, final int model, final List<String> encryptNames) {
        // Unlike startEncrypt, no ProcessingTask entry is added for a batch; only isCrypting marks
        // it as running.
        Runnable runnable = () -> {
            Log.i(TAG, "后台运行加密线程");
            try {
                stop = false;
                isCrypting = true;
                encryptMultiFiles(files, context, model, encryptNames);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                isCrypting = false;
            }
        };
        new Thread(runnable).start();
    }

    /**
     * 在当前线程执行加密
     *
     * @param file        加密文件
     * @param encrypyName
     * @param model       模式
     */
    public static void startEncryptNoBackground(final Context context, final String file, final String encrypyName, final int model) {
        // Runs on the caller's thread. Because crypt is told it may show progress, inputs over 5
        // MB still start ProgressActivity from here, and failures are printed rather than thrown.
        try {
            stop = false;
            isCrypting = true;
            encrypt(file, encrypyName, context, model);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            isCrypting = false;
        }
    }


    /**
     * Writes the ciphertext to a private app file named encryptName plus ".sc", replacing any file
     * of that name. No database row is written here; the record is left to whoever handles the
     * success event.
     */
    public static void encrypt(final String local_path, final String encryptName, final Context context, final int model)
            throws GeneralSecurityException, IOException {
        //生成加密秘钥
        SecretKeySpec secretKeySpec = KeyManager.getAESKey(context);
        // The IV is a new one-block byte array (16 bytes for AES), which Java fills with zeros.
        // Every CBC path in this class builds it the same way, so the decrypt methods recreate it
        // without reading it from the file.
        Cipher cipher = Cipher.getInstance(AES_CBC);
        byte[] ivParams = new byte[cipher.getBlockSize()];
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(ivParams));

        //打开文件获取输入流
        FileInputStream in = new FileInputStream(new File(local_path));
        //创建新加密文件
        FileOutputStream out = context.openFileOutput(encryptName + ".sc", Context.MODE_PRIVATE);

        /** 加密文件并循环响应进度 */
        crypt(in, out, cipher, model, context, context.getString(R.string.t209), true);

        //关闭流
        in.close();
        // crypt has already closed both streams. These calls run only when crypt returns, since an
        // exception from it skips them.
        out.close();

        // The event goes out only for the normal model and only if stop() was not called.
        // JSONObject.quote escapes quotes and backslashes in the path and name, so the payload
        // stays valid JSON.
        if (model == MODEL_NORMAL && !stop) {
            // 记录到数据库
            EventHelper.sendEvent(Actions.ENCRYPT_SUCCESS,
                    "{\"local_path\":" + JSONObject.quote(local_path) + ",\"encrypt_name\":" + JSONObject.quote(encryptName) + "}");
            EventHelper.sendServiceEvent(Actions.HIDE_ENCRYPTING_NOTIFICATION);
        }
    }

    /**
     * Encrypts a batch with one cipher. cryptMultiFiles names each output with a random UUID and
     * returns those names in the order of local_paths, so index i pairs a source path with its
     * encrypted name. encryptNames are passed down as database labels, not as file names.
     */
    public static void encryptMultiFiles(final List<String> local_paths, final Context context, final int model,
                                         final List<String> encryptNames) throws GeneralSecurityException, IOException {
        //生成加密秘钥
        SecretKeySpec secretKeySpec = KeyManager.getAESKey(context);
        Cipher cipher = Cipher.getInstance(AES_CBC);
        byte[] ivParams = new byte[cipher.getBlockSize()];
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(ivParams));

        List<String> uuidNames = cryptMultiFiles(local_paths, cipher, model, context, context.getString(R.string.t209), true, encryptNames);

        if (model == MODEL_NORMAL && !stop) {
            // 记录到数据库
            JSONArray jsonArray = new JSONArray();
            // Example: paths [a.jpg, b.mp4] with returned names [u1, u2] give
            // [{"local_path":"a.jpg","encrypt_name":"u1"},{"local_path":"b.mp4","encrypt_name":"u2"}].
            // A JSONException drops only that one entry.
            for (int i = 0; i < local_paths.size(); i++) {
                String path = local_paths.get(i);
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("local_path", path);
                    jsonObject.put("encrypt_name", uuidNames.get(i));
                    jsonArray.put(jsonObject);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // 数据保存到数据库
            EventHelper.sendEvent(Actions.ENCRYPT_SUCCESS, jsonArray.toString());
            EventHelper.sendServiceEvent(Actions.HIDE_ENCRYPTING_NOTIFICATION);
        }
    }


    /**
     * 在后台线程执行解密
     *
     * @param encryptFile  加密文件
     * @param originalName 原文件名称
     * @param position
     */
    public static void startDecrypt(final Context context, final String encryptFile, final String originalName,
                                    final int model, final int position) {
        // Tries CBC first. A GeneralSecurityException, which includes padding and block-size
        // errors from doFinal, switches to the ECB fallback on the same thread. The task entry and
        // isCrypting are therefore cleared only after the fallback ends. An IOException is only
        // printed.
        Runnable runnable = () -> {
            Log.i(TAG, "后台运行解密线程");
            try {
                stop = false;
                isCrypting = true;
                ProcessingTask.addTask(originalName);
                decrypt(encryptFile, originalName, context, model, AES_CBC, context.getString(R.string.t210), position);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                tryECBDecrypt(context, encryptFile, originalName, model, position);
            } finally {
                ProcessingTask.rmTask(originalName);
                isCrypting = false;
            }
        };
        new Thread(runnable).start();
    }

    /**
     * 尝试用ECB加密解密， ECB -> CBC
     *
     * @param context
     * @param encryptFile
     * @param originalName
     * @param model
     * @param position
     */
    private static void tryECBDecrypt(Context context, String encryptFile, String originalName, int model, int position) {
        // Decrypts the file again with ECB, then re-encrypts the plaintext with CBC over the
        // original encrypted file, so the next open takes the normal CBC path. decryptNoReadCache
        // is used because the failed CBC pass has already created originalName, and decrypt's
        // existing-file check would return that output instead.
        try {
            // 兼容低版本加密算法
            Log.d(TAG, "尝试使用ECB解密...");
            stop = false;
            isCrypting = true;

            // Closes any progress screen left by the failed CBC pass; the ECB pass may open its
            // own for large files.
            EventHelper.sendEvent(Actions.DISMISS_PROGRESS);
            decryptNoReadCache(encryptFile, originalName, context, model, AES_ECB, "converting to new algorithm...", position);
            // 将ECB加密方式转成CBC
            changeECB2CBC(context, originalName, encryptFile, model);
            isCrypting = false;
        } catch (GeneralSecurityException | IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 将ECB加密方式转成CBC
     *
     * @param context
     * @param originalName
     * @param encryptFile
     * @param model
     */
    private static void changeECB2CBC(Context context, String originalName, String encryptFile, int model) throws GeneralSecurityException, IOException {
        // Reads plaintext from the private file originalName and writes CBC ciphertext with the
        // same zero-block IV the decrypt methods expect. crypt gets background false, so no
        // progress screen opens, but it still sends the finishing events for the model.
        Log.d(TAG, "将ECB加密方式转成CBC , encryptName : " + encryptFile);

        SecretKeySpec secretKeySpec = KeyManager.getAESKey(context);
        Cipher cipher = Cipher.getInstance(AES_CBC);
        byte[] ivParams = new byte[cipher.getBlockSize()];
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(ivParams));

        FileInputStream in = context.openFileInput(originalName);
        // openFileOutput truncates encryptFile, so the old ECB ciphertext is gone from this point.
        // This must run only after ECB decryption has finished reading it.
        FileOutputStream out = context.openFileOutput(encryptFile, Context.MODE_PRIVATE);
        crypt(in, out, cipher, model, context, "encrypting...", false);

        in.close();
        out.close();
    }

    /**
     * Returns early when FileUtils reports that originalName exists, treating it as an earlier
     * decrypted copy. Otherwise it decrypts encryptFile from private storage with the requested
     * algorithm: to external storage for model 2, or to a private file for other models.
     */
    private static void decrypt(final String encryptFile, final String originalName, final Context context, int model,
                                String cryptModel, String dialogContent, final int position)
            throws GeneralSecurityException, IOException {

        if (FileUtils.isFileExist(context, originalName)) {
            Log.d(TAG, "文件存在，读取缓存");
            // A pending stop() suppresses the success event. The share branch below is not guarded
            // by the flag, so it still dismisses progress and opens the share menu.
            if (!stop) {
                if (model == MODEL_NORMAL) {
                    EventHelper.sendEvent(Actions.DECRYPT_SUCCESS, originalName, String.valueOf(position));
                }
            }
            if (model == MODEL_SHARE) {
                EventHelper.sendEvent(Actions.DISMISS_PROGRESS);
                EventHelper.sendPopMenuEvent(Actions.SHARE_FILE);
            }
            return;
        }

        Log.i(TAG, "进行解密操作 , encrypt file name : " + encryptFile + " , filename : " + originalName);

        //生成解密秘钥
        Cipher cipher;
        SecretKeySpec secretKeySpec = KeyManager.getAESKey(context);
        // ECB takes no IV, and passing an IvParameterSpec to an ECB cipher makes init throw, so
        // the spec is given only for CBC.
        if (cryptModel.equals(AES_CBC)) {
            cipher = Cipher.getInstance(cryptModel);
            byte[] ivParams = new byte[cipher.getBlockSize()];
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(ivParams));
        } else {
            cipher = Cipher.getInstance(cryptModel);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        }

        // The name is used as passed. No ".sc" suffix is added here, unlike encrypt, which appends
        // it.
        FileInputStream in = context.openFileInput(encryptFile);
        FileOutputStream out;

        // 根据模式解密到不同目录
        if (model == MODEL_DECRYPT_TO_SDCARD) {
            // 解密到 Enviroments 目录
            File file = new File(Environment.getExternalStorageDirectory(), originalName);
            out = new FileOutputStream(file);
        } else {
            // 解密到 data/data 目录
            out = context.openFileOutput(originalName, Context.MODE_PRIVATE);
        }

        /** 解密文件并循环响应进度 */
        crypt(in, out, cipher, model, context, dialogContent, true);

        //关闭流
        in.close();
        out.close();

        // Only the normal model reports success here; share and free-encrypt rely on the events
        // crypt already sent.
        if (!stop) {
            if (model == MODEL_NORMAL) {
                EventHelper.sendEvent(Actions.DECRYPT_SUCCESS, originalName, String.valueOf(position));
            }
        } else {
            // A stopped copy is partial: remove it, or the next open would take it as the cached file.
            context.deleteFile(originalName);
        }
    }

    /**
     * Same steps as decrypt without the existing-file check, so any earlier output under
     * originalName is overwritten.
     */
    private static void decryptNoReadCache(final String encryptFile, final String originalName, final Context context, int model,
                                           String cryptModel, String dialogContent, final int position)
            throws GeneralSecurityException, IOException {
        Log.i(TAG, "进行解密操作 , encrypt file name : " + encryptFile + " , filename : " + originalName);

        //生成解密秘钥
        Cipher cipher;
        SecretKeySpec secretKeySpec = KeyManager.getAESKey(context);
        if (cryptModel.equals(AES_CBC)) {
            cipher = Cipher.getInstance(cryptModel);
            byte[] ivParams = new byte[cipher.getBlockSize()];
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(ivParams));
        } else {
            cipher = Cipher.getInstance(cryptModel);
            cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
        }

        FileInputStream in = context.openFileInput(encryptFile);
        FileOutputStream out;

        // 根据模式解密到不同目录
        if (model == MODEL_DECRYPT_TO_SDCARD) {
            // 解密到 Enviroments 目录
            File file = new File(Environment.getExternalStorageDirectory(), originalName);
            out = new FileOutputStream(file);
        } else {
            // 解密到 data/data 目录
            out = context.openFileOutput(originalName, Context.MODE_PRIVATE);
        }

        /** 解密文件并循环响应进度 */
        crypt(in, out, cipher, model, context, dialogContent, true);

        //关闭流
        in.close();
        out.close();

        if (!stop) {
            if (model == MODEL_NORMAL) {
                EventHelper.sendEvent(Actions.DECRYPT_SUCCESS, originalName, String.valueOf(position));
            }
        } else {
            // A stopped copy is partial: remove it, or the next open would take it as the cached file.
            context.deleteFile(originalName);
        }
    }

    /**
     * 加解密 , 每次处理1024字节
     *
     * @param in         输入流
     * @param out        输出流
     * @param cipher     加解密引擎
     * @param model
     * @param context
     * @param dialogTile
     * @throws IOException
     * @throws GeneralSecurityException
     */
    private static void crypt(InputStream in, OutputStream out, Cipher cipher, int model, Context context, String dialogTile, boolean background)
            throws IOException, GeneralSecurityException {
        // Streams in through the cipher into out and finishes with doFinal. It closes both streams
        // itself after success, after a stop, and on a crypto failure. Only reads that fill the
        // whole 1024-byte buffer go through update; the first shorter read, or -1 at end of
        // stream, ends the loop and that chunk goes to doFinal.
        Log.i(TAG, "当前加解密模式 : " + model);
        byte[] encryptData = new byte[1024];
        // Twice the input size, so update never overflows it: the output of one call is at most
        // the 1024-byte chunk plus one 16-byte block held back from earlier input.
        byte[] decryptedData = new byte[2048];
        long processLen = 0;
        // 获取到被加密文件总大小
        long sum = in.available();

        Log.i(TAG, "文件总大小 : " + sum);

        // 启动进度框
        if (sum > DEFAULT_FILE_SIZE && background) {
            if (model == Aes.MODEL_NORMAL || model == Aes.MODEL_SHARE || model == Aes.MODEL_FREE_ENCRYPT) {
                Intent intent = new Intent(context, ProgressActivity.class);
                intent.putExtra("content", dialogTile);
                context.startActivity(intent);
            } else {
                // 备份判断
                Log.d(TAG, "非正常AES加解密，不显示进度框");
            }
        } else {
            Log.d(TAG, "小容量文件 ，不显示进度框");
        }

        boolean flag = true;
        int rn = 0;
        while (flag && !stop) {
            rn = in.read(encryptData);
            // Example, encrypting a 2500-byte input: two full reads of 1024 go through update. The
            // third read returns 452 and ends the loop, and doFinal pads those 452 bytes to 464,
            // giving 2512 bytes of ciphertext.
            if (rn == encryptData.length) {
                int ouputLen = cipher.update(encryptData, 0, rn, decryptedData);
                out.write(decryptedData, 0, ouputLen);

                processLen += rn;
                // Example: 3 MB read of a 6 MB total gives (3/6) × 100 = 50, truncated by the int
                // cast. The final short chunk is never counted, so the last value sent can stay
                // below 100.
                int process = (int) ((processLen * 1.0 / sum) * 100);

                // 备份判断
                if (model == Aes.MODEL_NORMAL || model == Aes.MODEL_SHARE || model == Aes.MODEL_FREE_ENCRYPT) {
                    EventHelper.sendEvent(Actions.PROGRESS, process + "");
                }
            } else {
                flag = false;
            }
        }

        if (!stop) {
            try {
                // rn is -1 when the input length is an exact multiple of 1024. For 2048 bytes
                // there are two full reads, then end of stream, so doFinal runs with no input: it
                // flushes held bytes and, when encrypting, adds a full padding block.
                if (rn > 0) {
                    decryptedData = cipher.doFinal(encryptData, 0, rn);
                } else {
                    decryptedData = cipher.doFinal();
                }
            } catch (Exception e) {
                Log.d(TAG, "加解密出现异常");
                SApplication.interruptProgressActivity();
                out.close();
                in.close();
                throw e;
            }
        } else {
            Log.i(TAG, "中断加密解密线程!!!!");
            EventHelper.sendEvent(Actions.DISMISS_PROGRESS);
            // The buffer still holds the last block written: nothing more is written.
            decryptedData = new byte[0];
        }

        // On success this holds doFinal's output; after a stop it is empty, so the file ends after
        // the last full chunk.
        out.write(decryptedData);
        out.close();
        in.close();
        Log.i(TAG, "操作已经全部完成");

        // 关闭进度框
        if (model == Aes.MODEL_NORMAL) {
            EventHelper.sendEvent(Actions.DISMISS_PROGRESS);
        }
        // 分享，同时子线程关闭进度框
        if (model == Aes.MODEL_SHARE) {
            EventHelper.sendEvent(Actions.DISMISS_PROGRESS);
            EventHelper.sendPopMenuEvent(Actions.SHARE_FILE);

        }

        if (model == Aes.MODEL_FREE_ENCRYPT) {
            EventHelper.sendEvent(Actions.FREE_ENCRYPT_SUCCESS);
            EventHelper.sendEvent(Actions.DISMISS_PROGRESS);

        }
    }

    /**
     * Opens every source and creates every UUID-named ".sc" output before encrypting any, so the
     * summed size drives one progress screen and one percentage for the batch. One Cipher encrypts
     * the files in turn; doFinal resets it to its initialized state, so each file restarts from
     * the same key and IV.
     */
    private static List<String> cryptMultiFiles(final List<String> local_paths, Cipher cipher, int model, Context context, String dialogTile,
                                                boolean background, List<String> encryptNames) throws IOException, GeneralSecurityException {
        Log.i(TAG, "当前加解密模式 : " + model);
        List<String> uuidNames = new LinkedList<>();
        long processLen = 0;

        // 获取到被加密文件总大小
        long sum = 0;
        List<FileInputStream> fileInputStreams = new LinkedList<>();
        List<FileOutputStream> fileOutputStreams = new LinkedList<>();
        for (String local_path : local_paths) {
            // The UUID without ".sc" is what goes into the returned list and the database row; the
            // ".sc" form is only the private file name.
            String uuidName = UUID.randomUUID().toString();
            FileInputStream fileInputStream = new FileInputStream(new File(local_path));
            FileOutputStream fileOutputStream = context.openFileOutput(uuidName + ".sc", Context.MODE_PRIVATE);
            long len = fileInputStream.available();
            sum += len;
            Log.i(TAG, "文件总大小 : " + sum);
            fileInputStreams.add(fileInputStream);
            fileOutputStreams.add(fileOutputStream);
            uuidNames.add(uuidName);
        }

        // 启动进度框
        if (sum > DEFAULT_FILE_SIZE && background) {
            if (model == Aes.MODEL_NORMAL || model == Aes.MODEL_SHARE || model == Aes.MODEL_FREE_ENCRYPT) {
                Intent intent = new Intent(context, ProgressActivity.class);
                intent.putExtra("content", dialogTile);
                context.startActivity(intent);
            } else {
                // 备份判断
                Log.d(TAG, "非正常AES加解密，不显示进度框");
            }
        } else {
            Log.d(TAG, "小容量文件 ，不显示进度框");
        }

        // If stop() comes mid-batch, the current file is cut after its last full chunk, and every
        // later file skips the loop and is closed empty. All outputs already exist from the setup
        // loop.
        for (int i = 0; i < fileInputStreams.size(); i++) {
            Log.d(TAG, "正在加密 : " + local_paths.get(i));
            FileInputStream fileInputStream = fileInputStreams.get(i);
            FileOutputStream fileOutputStream = fileOutputStreams.get(i);
            byte[] encryptData = new byte[1024];
            byte[] decryptedData = new byte[2048];
            boolean flag = true;
            int rn = 0;
            while (flag && !stop) {
                rn = fileInputStream.read(encryptData);
                if (rn == encryptData.length) {
                    int ouputLen = cipher.update(encryptData, 0, rn, decryptedData);
                    fileOutputStream.write(decryptedData, 0, ouputLen);

                    // processLen is never reset per file, so the percentage counts the whole
                    // batch. With files of 4 MB and 2 MB, finishing the first shows about 66.
                    processLen += rn;
                    int process = (int) ((processLen * 1.0 / sum) * 100);

                    // 备份判断
                    if (model == Aes.MODEL_NORMAL || model == Aes.MODEL_SHARE || model == Aes.MODEL_FREE_ENCRYPT) {
                        EventHelper.sendEvent(Actions.PROGRESS, process + "");
                    }
                } else {
                    flag = false;
                }
            }

            if (!stop) {
                try {
                    if (rn > 0) {
                        decryptedData = cipher.doFinal(encryptData, 0, rn);
                    } else {
                        decryptedData = cipher.doFinal();
                    }
                } catch (Exception e) {
                    Log.d(TAG, "加解密出现异常");
                    SApplication.interruptProgressActivity();
                    // The exception ends the whole batch: later files are not encrypted, and
                    // encryptMultiFiles sends no success event.
                    throw e;
                }
            } else {
                Log.i(TAG, "中断加密解密线程!!!!");
                EventHelper.sendEvent(Actions.DISMISS_PROGRESS);
                // The buffer still holds the last block written: nothing more is written.
                decryptedData = new byte[0];
            }

            fileOutputStream.write(decryptedData);
            fileOutputStream.close();
            fileInputStream.close();

            // A stopped file is cut short: no row records it.
            if (!stop) {
                // The row pairs the label from encryptNames at this index with the UUID name from
                // this run.
                createNativePath(context, local_paths.get(i), encryptNames.get(i), uuidNames.get(i));
            }

        }
        Log.i(TAG, "操作已经全部完成");

        // 关闭进度框
        if (model == Aes.MODEL_NORMAL) {
            EventHelper.sendEvent(Actions.DISMISS_PROGRESS);
        }
        // 分享，同时子线程关闭进度框
        if (model == Aes.MODEL_SHARE) {
            EventHelper.sendEvent(Actions.DISMISS_PROGRESS);
            EventHelper.sendPopMenuEvent(Actions.SHARE_FILE);

        }

        if (model == Aes.MODEL_FREE_ENCRYPT) {
            EventHelper.sendEvent(Actions.FREE_ENCRYPT_SUCCESS);
            EventHelper.sendEvent(Actions.DISMISS_PROGRESS);

        }
        return uuidNames;
    }

    /**
     * 创建native文件
     *
     * @param context
     */
    private static void createNativePath(Context context, String filePath, String label, String uuidName) throws IOException {
        // For image or video suffixes, a thumbnail is stored in a private file named after the
        // source, so "cat.jpg" gives "cat.jpg.thumbnail", and that name goes into the row. Other
        // types, or a null thumbnail, get a row with no thumbnail name. The size column is the
        // source's length in bytes as a string.
        File file = new File(filePath);

        String fileName = file.getName();
        String suffix = FileUtils.getSuffix(file);
        Log.d(TAG, "创建native文件 : " + fileName);
        if (FileUtils.isImage(context, suffix) || FileUtils.isVideo(context, suffix)) {
            byte[] thumbnail = IThumbnailUtils.getThumbnail(context, filePath, suffix);
            if (thumbnail != null) {
                // 生成native文件
                FileUtils.byteToNativeFile(context, fileName + ".thumbnail", thumbnail);
                // 创建数据库
                DBUtils.newEncryptFile(label, fileName, suffix, file.length() + "", uuidName, fileName + ".thumbnail");
            } else {
                DBUtils.newEncryptFile(label, fileName, suffix, file.length() + "", uuidName, null);
            }
        } else {
            DBUtils.newEncryptFile(label, fileName, suffix, file.length() + "", uuidName, null);
        }
    }

    /**
     * 停止加解密线程
     */
    public static void stop() {
        // Only raises the flags. The running loop sees it at its next check and stops reading, and
        // the method that owns the run decides what to keep or delete.
        stop = true;
        isCrypting = false;
    }

    public static boolean isCrypting() {
        return isCrypting;
    }


    /**
     * Decrypts an SFile's stored ".sc" file into a file named by its label under a
     * quasanix.security folder on external storage, sending a progress event for every full chunk.
     * Crypto and I/O errors are rethrown so the caller can retry with ECB. An unparsable size, or
     * a folder or file that cannot be created, returns quietly and so gets no retry.
     */
    private static void doDecrypt2InternalStorage(final Context context, final SFile file, String cryptModel) throws Exception {
        long sum;
        try {
            // The percentage total comes from the size saved in the SFile, not from the encrypted
            // file. A non-numeric or null size ends the method with a toast event before any file
            // is touched.
            sum = Long.valueOf(file.getSize());
        } catch (Exception e) {
            EventHelper.sendExceptionToast("File length is " + file.getSize() + " , file damage");
            return;
        }

        Log.i(TAG, "文件总大小 : " + sum);

        // mkdir creates only this last folder, so the external storage root must already exist.
        // startDecrypt2InternalStorage checks that storage is mounted before starting this thread.
        File outputDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/quasanix.security");
        if (!outputDir.exists()) {
            if (!outputDir.mkdir()) {
                Log.w(TAG, "创建siliyuan.security目录失败");
                return;
            }
        }

        String tip = cryptModel.equals(AES_ECB) ? "try to use old algorithm..." : "decrypting to internal storage...";

        // Unlike crypt, this opens the progress screen for any file over 5 MB with no model or
        // background check.
        if (sum > DEFAULT_FILE_SIZE) {
            Intent intent = new Intent(context, ProgressActivity.class);
            intent.putExtra("content", tip);
            context.startActivity(intent);
        }

        String encryptFile = file.getEncryptName() + ".sc";
        //创建安全模式文件
        File safeFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/quasanix.security/" + file.getLabel());
        try {
            if (!safeFile.exists()) {
                if (!safeFile.createNewFile()) {
                    Log.w(TAG, "创建文件 : " + file.getLabel() + " 错误");
                    return;
                }
            }
            FileInputStream in = context.openFileInput(encryptFile);
            FileOutputStream out = new FileOutputStream(safeFile);

            Cipher cipher;
            //生成秘钥
            SecretKeySpec secretKeySpec = KeyManager.getAESKey(context);
            if (cryptModel.equals(AES_CBC)) {
                cipher = Cipher.getInstance(AES_CBC);
                byte[] ivParams = new byte[cipher.getBlockSize()];
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(ivParams));
            } else {
                cipher = Cipher.getInstance(AES_ECB);
                cipher.init(Cipher.DECRYPT_MODE, secretKeySpec);
            }

            byte[] encryptData = new byte[1024];
            byte[] decryptedData = new byte[2048];
            long processLen = 0;

            boolean flag = true;
            int rn = 0;
            while (flag && !stop) {
                rn = in.read(encryptData);
                if (rn == encryptData.length) {
                    int ouputLen = cipher.update(encryptData, 0, rn, decryptedData);
                    out.write(decryptedData, 0, ouputLen);

                    processLen += rn;
                    int process = (int) ((processLen * 1.0 / sum) * 100);
                    EventHelper.sendEvent(Actions.PROGRESS, process + "");
                } else {
                    flag = false;
                }
            }

            // On stop, the method returns before the final write and before the success events.
            if (!stop) {
                if (rn > 0) {
                    decryptedData = cipher.doFinal(encryptData, 0, rn);
                } else {
                    decryptedData = cipher.doFinal();
                }
            }
            if (stop) {
                Log.i(TAG, "中断加密解密线程!!!!");
                EventHelper.sendEvent(Actions.DISMISS_PROGRESS);
                return;
            }
            out.write(decryptedData);

            out.close();
            in.close();

            //关闭进度框
            EventHelper.sendEvent(Actions.DISMISS_PROGRESS);

            // Two success signals go out: a PopMenuEvent posted straight to the default EventBus,
            // then a safe-mode event carrying the label.
            PopMenuEvent popMenuEvent = new PopMenuEvent();
            popMenuEvent.setAction(Actions.DECRPT_TO_SDCARD_SECCESS);
            EventBus.getDefault().post(popMenuEvent);

            EventHelper.sendSafeModeDecryptSuccess(file.getLabel());
        } catch (IOException | NoSuchPaddingException | ShortBufferException | NoSuchAlgorithmException
                | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * The mount check and its warning toast run on the caller's thread; only decryption runs on
     * the new thread. Any exception from the CBC attempt triggers an ECB retry, and a second
     * failure is only printed. isCrypting is not set on this path.
     */
    public static void startDecrypt2InternalStorage(final Context context, final SFile file) {
        //判断是否有SD卡
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            CustomToast.showWarning(context.getApplicationContext(), "Sdcard not found.");
            return;
        }
        Runnable runn = () -> {
            stop = false;
            try {
                doDecrypt2InternalStorage(context, file, AES_CBC);
            } catch (Exception e) {
                //新解密算法加解密失败，使用旧版本加解密
                e.printStackTrace();
                try {
                    doDecrypt2InternalStorage(context, file, AES_ECB);
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
        };
        new Thread(runn).start();
    }


    /**
     * 加密
     *
     * @param key
     * @param data
     * @return
     * @throws Exception
     */
    public static byte[] stringEncrypt(byte[] key, byte[] data) throws Exception {
        // One-shot CBC encryption of a whole array with a raw key, which must be 16, 24 or 32
        // bytes or init throws. PKCS5 padding rounds up to the next multiple of 16 and adds a full
        // block when the input already is one: 5 bytes give 16, 16 bytes give 32.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance(AES_CBC);
        byte[] ivParams = new byte[cipher.getBlockSize()];
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(ivParams));
        return cipher.doFinal(data);
    }

    public static byte[] stringEncrypt(byte[] key, String data) throws Exception {
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance(AES_CBC);
        // The string is UTF-8 encoded first, so the length follows bytes, not characters. Three
        // Chinese characters are 9 bytes and encrypt to 16.
        byte[] dataBytes = data.getBytes("utf-8");
        byte[] ivParams = new byte[cipher.getBlockSize()];
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(ivParams));
        return cipher.doFinal(dataBytes);
    }


    /**
     * 解密
     *
     * @param data
     * @param key
     * @return
     * @throws Exception
     */
    public static byte[] stringDecrypt(byte[] data, byte[] key) throws Exception {
        // Reverses stringEncrypt with the same key and zero-block IV. data must be a non-empty
        // multiple of 16 bytes ending in valid padding, or doFinal throws.
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance(AES_CBC);
        byte[] ivParams = new byte[cipher.getBlockSize()];
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(ivParams));
        return cipher.doFinal(data);
    }

    /**
     * 解密encryptFile文件到file
     *
     * @param encryptFile
     * @param file
     */
    public static void restoreDecrypt(File encryptFile, File file, SecretKeySpec key) throws IOException {
        // Decrypts with a caller-supplied key using crypt's chunk scheme, but with no progress
        // screen, events or model. Every exception inside the try, cryptographic ones included,
        // comes out as an IOException. The finally block closes both streams on success, failure
        // and stop alike.
        stop = false;
        FileInputStream in = new FileInputStream(encryptFile);
        // createNewFile matters only for a missing file; FileOutputStream below truncates an
        // existing one.
        if (!file.exists()) {
            if (!file.createNewFile()) {
                return;
            }
        }
        FileOutputStream out = new FileOutputStream(file);

        try {
            Cipher cipher = Cipher.getInstance(AES_CBC);
            byte[] ivParams = new byte[cipher.getBlockSize()];
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(ivParams));

            byte[] encryptData = new byte[1024];
            byte[] decryptedData = new byte[2048];

            boolean flag = true;
            int rn = 0;
            while (flag && !stop) {
                rn = in.read(encryptData);
                if (rn == encryptData.length) {
                    int ouputLen = cipher.update(encryptData, 0, rn, decryptedData);
                    out.write(decryptedData, 0, ouputLen);
                } else {
                    flag = false;
                }
            }

            if (!stop) {
                if (rn > 0) {
                    decryptedData = cipher.doFinal(encryptData, 0, rn);
                } else {
                    decryptedData = cipher.doFinal();
                }
            }
            // After a stop the output keeps the full chunks decrypted so far; the partial file is
            // not deleted.
            if (stop) {
                Log.i(TAG, "中断解密到internal storage线程!!!!");
                return;
            }
            out.write(decryptedData);
            Log.d(TAG, "完成解密到internal storage ");
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            in.close();
            out.close();
        }

    }

    /**
     * 加密SD卡文件,并将加密文件保存到给定目录,大文件时显示加密进度提示框
     *
     * @param destPath 加密文件保存地址
     */
    public static void startEncrypt(byte[] key, Context context, String sourcePath, String destPath) throws Exception {
        // Runs on the caller's thread with a raw key instead of KeyManager's, writing to any
        // destPath. MODEL_FREE_ENCRYPT makes crypt show progress for inputs over 5 MB, send
        // progress events, close both streams, and end with FREE_ENCRYPT_SUCCESS and
        // DISMISS_PROGRESS. isCrypting is left unchanged.
        stop = false;
        //生成加密秘钥
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance(AES_CBC);
        byte[] ivParams = new byte[cipher.getBlockSize()];
        cipher.init(Cipher.ENCRYPT_MODE, secretKeySpec, new IvParameterSpec(ivParams));

        //打开文件获取输入流
        FileInputStream in = new FileInputStream(new File(sourcePath));
        //创建新加密文件
        FileOutputStream out = new FileOutputStream(new File(destPath));
        /** 加密文件并循环响应进度 */
        crypt(in, out, cipher, MODEL_FREE_ENCRYPT, context, "encrypting...", true);
    }

    /**
     * 解密SD卡文件,并将解密文件保存到给定目录,大文件时显示解密进度提示框
     *
     * @param destPath 解密文件保存地址
     */
    public static void startDecrypt(byte[] key, Context context, String sourcePath, String destPath) throws Exception {
        // Mirror of the key-based startEncrypt in DECRYPT_MODE. Because it also passes
        // MODEL_FREE_ENCRYPT, a finished or stopped decryption ends with the FREE_ENCRYPT_SUCCESS
        // event as well.
        stop = false;
        SecretKeySpec secretKeySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance(AES_CBC);
        byte[] ivParams = new byte[cipher.getBlockSize()];
        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(ivParams));

        //打开文件获取输入流
        FileInputStream in = new FileInputStream(new File(sourcePath));
        //创建解密文件
        FileOutputStream out = new FileOutputStream(new File(destPath));

        /** 解密文件并循环响应进度 */
        crypt(in, out, cipher, MODEL_FREE_ENCRYPT, context, context.getString(R.string.t210), true);

    }
}
