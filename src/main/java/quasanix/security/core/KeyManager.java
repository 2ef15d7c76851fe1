/*
 * Manages the AES key: it creates a random 128-bit key in a file named <uuid>.sc in app-private
 * storage, records the uuid in AppSetting under "k", and loads key bytes back as a SecretKeySpec.
 * checkAESKeyExits chooses the path. If kk.sc is found and no uuid is stored, kk.sc is copied to a
 * new uuid file and then deleted. If the uuid file is found, nothing changes. If neither file is
 * found, a new key is created. getAESKey reads the uuid file, or kk.sc when "k" is empty. The two
 * path-based loaders read a key from any file; the second first decrypts it with the same derived
 * key AppSetting uses for backups.
 */
package quasanix.security.core;

import android.content.Context;
import android.util.Log;

import com.wangjie.androidbucket.security.des3.Base64;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import quasanix.security.application.AppSetting;
import quasanix.security.db.DBUtils;
import quasanix.security.utils.StringUtils;

/**
 * 密钥的生成和获取操作类
 *
 */
public class KeyManager {

    private static String TAG = "KeyManager";

    /**
     * Writes and closes the key file before setting "k", so a failed write leaves "k" pointing at
     * the previous key.
     */
    private static void createAESKey(Context context, String passwd)
            throws NoSuchAlgorithmException, IOException {
        // 初始化AES key
        KeyGenerator keyGenerator = KeyGenerator.getInstance("AES");
        // A 128-bit key gives 16 raw bytes, which are written to the file with no encoding.
        keyGenerator.init(128, new SecureRandom());
        SecretKey sKey = keyGenerator.generateKey();
        byte[] bytes = sKey.getEncoded();
        //生成新的密钥
        String uuid = UUID.randomUUID().toString();
        // 将密钥存到内部存储
        FileOutputStream fosSecretKey = context.openFileOutput(
                uuid + ".sc", Context.MODE_PRIVATE);
        fosSecretKey.write(bytes);
        fosSecretKey.close();
        //写入新的密钥
        AppSetting.setKMap(context,uuid);
        Log.i(TAG,"创建AES key完成");
    }

    //去内部存储获取密钥
    public static SecretKeySpec getAESKey(Context context) throws IOException {
        // A missing key file makes openFileInput throw FileNotFoundException, which reaches
        // callers as IOException.
        String kMap = AppSetting.getKMap(context);
        if(!StringUtils.isEmpty(kMap)){
            Log.d(TAG,"获取 uuid key");
            FileInputStream fisSecretKey = context.openFileInput(kMap+".sc");
            byte[] keyBytes = new byte[fisSecretKey.available()];
            fisSecretKey.read(keyBytes);
            fisSecretKey.close();
            return new SecretKeySpec(keyBytes, "AES");

        }else {
            // No uuid is stored, so the key is read from kk.sc.
            FileInputStream fisSecretKey = context.openFileInput("kk.sc");
            byte[] keyBytes = new byte[fisSecretKey.available()];
            fisSecretKey.read(keyBytes);
            fisSecretKey.close();
            return new SecretKeySpec(keyBytes, "AES");
        }
    }

    public static SecretKeySpec getAESKeyFromInternalStorage(String keyFilePath)
            throws IOException {
        File fsk = new File(keyFilePath);
        FileInputStream fisSecretKey = new FileInputStream(fsk);
        byte[] keyBytes = new byte[fisSecretKey.available()];
        fisSecretKey.read(keyBytes);
        fisSecretKey.close();
        return new SecretKeySpec(keyBytes, "AES");
    }

    /**
     * Decrypts the file's bytes with Aes.stringDecrypt, using the key from Base64-decoding
     * MD5.encryptStr(Aes.seq), as AppSetting does for setting.sc. The decrypted bytes become the
     * AES key.
     */
    public static SecretKeySpec getAESKeyFromInternalStorageWithDecrypt(String keyFilePath) throws Exception {
        File fsk = new File(keyFilePath);
        FileInputStream fisSecretKey = new FileInputStream(fsk);
        byte[] keyBytes = new byte[fisSecretKey.available()];
        fisSecretKey.read(keyBytes);
        fisSecretKey.close();
        keyBytes = Aes.stringDecrypt(keyBytes,Base64.decode(MD5.encryptStr
                        (Aes.seq)));
                return new SecretKeySpec(keyBytes, "AES");
    }

    // 将密钥kk.sc的名字改为uuid
    private static String changeKK2UUID(Context context) {
        // Copies the bytes of kk.sc to a new <uuid>.sc and returns the uuid, or "" on IOException.
        // It does not delete kk.sc; the caller does that only after the uuid is saved.
        try {
            String uuid = UUID.randomUUID().toString();
            FileInputStream fisSecretKey = context.openFileInput("kk.sc");
            byte[] keyBytes = new byte[fisSecretKey.available()];
            fisSecretKey.read(keyBytes);
            FileOutputStream fosSecretKey = context
                    .openFileOutput(uuid + ".sc", Context.MODE_PRIVATE);
            BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                    fosSecretKey);
            bufferedOutputStream.write(keyBytes);
            bufferedOutputStream.close();
            fosSecretKey.close();
            fisSecretKey.close();
            return uuid;
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    // 检查密钥是否存在
    public static void checkAESKeyExits(Context context) {
        Log.d(TAG, "开始检查密钥是否存在");
        // 遍历密钥文件
        boolean key = false;
        boolean uuid_key = false;
        // The loop stops at the first file that matches either name, so at most one of the two
        // flags ends up true.
        for (String fileName : context.fileList()) {
            if (fileName.equals("kk.sc")) {
                key = true;
                break;
            }
            // 新的uuid密钥是否存在
            if (fileName.equals(AppSetting.getKMap(context)+".sc")) {
                uuid_key = true;
                break;
            }
        }
        // 如果存在以前的密钥
        if (key) {
            Log.d(TAG, "旧密钥已经存在 ，开始转移到新密匙");
            String kMap = AppSetting.getKMap(context);
            // 如果还没有uuid密钥 就把kk.sc转移过去
            if (StringUtils.isEmpty(kMap)){
                Log.d(TAG, "K map 为空 ， 转移 kk.sc 到 k map");
                String key_uuid = changeKK2UUID(context);
                // 把新密钥存到sp
                if (!StringUtils.isEmpty(key_uuid)) {
                    Log.d(TAG, "密匙转移成功 , key : " + key_uuid + ".sc");
                    AppSetting.setKMap(context,key_uuid);
                    context.deleteFile("kk.sc");
                } else{
                    Log.w(TAG, "密匙转移失败");
                }
            }
        } else {
            if (uuid_key) {
                Log.d(TAG, "新密匙已经存在");
            } else {
                Log.d(TAG, "创建新的密钥");
                try {
                    // Neither file was found, so a new random key is created and replaces whatever
                    // "k" held.
                    createAESKey(context, DBUtils.getPass().getMD5());
                } catch (NoSuchAlgorithmException | IOException e) {
                    // Failures are only printed, and "k" keeps its previous value.
                    e.printStackTrace();
                }
            }

        }
    }
}
