/*
 * Static helpers over the LitePal tables for SFile index rows (files and folders addressed by
 * slash-separated paths), the Pass hash, viewing History and DarkContact entries. A folder's
 * children are found by path alone: getFiles scans every SFile row and keeps direct children, and
 * deletion, renaming and the full-subtree walk all recurse through it. getPathAllFiles collects
 * into the shared static ret, so initPathRet must run before each walk. Backups serialize rows to
 * JSON with Gson and AES-encrypt them with a key derived from the MD5 of Aes.seq. Adding history
 * posts an EventBus event so listeners can refresh.
 */
package quasanix.security.db;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.wangjie.androidbucket.security.des3.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.litepal.crud.DataSupport;

import quasanix.security.core.Aes;
import quasanix.security.core.MD5;
import quasanix.security.db.models.DarkContact;
import quasanix.security.db.models.History;
import quasanix.security.db.models.Pass;
import quasanix.security.db.models.SFile;
import quasanix.security.event.Actions;
import quasanix.security.event.HistoryEvent;
import quasanix.security.utils.FileUtils;

public class DBUtils {

    private static String TAG = "DBUtils";
    /**
     * Accumulator shared by every recursive getPathAllFiles call; only initPathRet replaces it.
     */
    static List<SFile> ret = new ArrayList<>();


    //新建文件夹index
    public static void newFolder(String path, String label) {
        Log.i(TAG,"新建文件夹 , path : " + path + " , label : " + label);
        // Every call saves a new row, even if the path is already indexed; callers can check with
        // isFileExits first.
        SFile folder = new SFile();
        folder.setPath(path);
        folder.setLabel(label);
        folder.setFile(false);
        folder.setIcon("common_green");
        folder.setLastModifyTime(System.currentTimeMillis());
        folder.save();
    }


    // 删除文件
    public static void delFile(String path , String label , Context context){
        Log.i(TAG,"删除文件 : " + label + " , path : " + path);
        // The row is found by label but deleted by path; the stored file is named label plus .sc,
        // and history is keyed by the row's encryptName. If no row has this label, nothing is
        // removed.
        SFile sFile = findByLabel(label);
        if (sFile != null){
            //删除索引
            DataSupport.deleteAll(SFile.class, "path = ? ", path);
            //删除内存下的文件
            FileUtils.deleteFile(context,label + ".sc");
            //删除历史记录
            deleteHistory(sFile.getEncryptName());
        }
    }

    // 删除文件夹
    public static void delFolder(String path, Context context) {
        Log.i(TAG,"删除文件夹 , path : " + path);
        findFileByPath(path);
        Log.i(TAG,"文件夹路径 , path : " + path );
        // getFiles returns only direct children, so subfolders are handled by recursion: the
        // subtree is removed depth first before the folder's own row.
        List<SFile> files = getFiles(path);
        if(files != null){
            for(SFile f : files){
                if (f.isFile()) {//如果是文件
                    DataSupport.deleteAll(SFile.class, "path = ? ", f.getPath());
                    // Both the label-named and the encryptName-named .sc files in private storage
                    // are removed; Context.deleteFile returns false rather than throwing when a
                    // file is absent.
                    context.deleteFile(f.getLabel() + ".sc");
                    context.deleteFile(f.getEncryptName() + ".sc");
                    Log.i(TAG,"删除文件 , label : " + f.getLabel() + " , path : " + f.getPath());
                } else {
                    delFolder(f.getPath(), context);
                }
            }
        }
        //删除数据库内容
        DataSupport.deleteAll(SFile.class, "path = ? ", path);
    }

    public static SFile findByLabel(String label) {
        Log.i(TAG,"查询文件 , label : " + label );
        // If several rows share a label, only the first returned by the query is used; null when
        // none match.
        List<SFile> files = DataSupport.where("label = ?", label)
                .find(SFile.class);
        if (files.size() > 0) {
            return files.get(0);
        }
        return null;
    }

    /**
     * 模糊查询
     */
    public static List<SFile> findByLabelFuzzyQuery(String label) {
        // The label is wrapped in % for a LIKE substring match, e.g. "ab" matches "cab.txt"; % or
        // _ inside the label act as wildcards too. Returns null, not an empty list, when nothing
        // matches.
        List<SFile> files = DataSupport.where("label like ?", "%" + label
                + "%").find(SFile.class);
        if (files.size() > 0) {
            return files;
        }
        return null;
    }

    // 新建文件
    public static void newEncryptFile(String path,String label, String suffix, String size ,  String encryptName, String Thumb_Name) {
        // The path is stored as given, but updateAllFilesPath later rebuilds a file's path as its
        // new parent path, "/" and its label.
        SFile file = new SFile();
        file.setPath(path);
        file.setLabel(label);
        file.setFile(true);
        file.setIcon("file_lock");
        file.setLastModifyTime(System.currentTimeMillis());
        file.setSuffix(suffix);
        file.setSize(size);
        file.setEncryptName(encryptName);
        file.setThumbnail(Thumb_Name);
        file.save();
    }

    // 修改文件夹名字
    public static void updateFolderName(String path, String newLabel) {
        Log.i(TAG,"修改文件名称 , name : " + newLabel + " , path : " + path);
        // 更新数据库信息
        SFile sFile = DBUtils.findFileByPath(path);
        sFile.setLabel(newLabel);
        // createNewPath swaps the last segment, e.g. "/root/a/old" renamed to "new" becomes
        // "/root/a/new".
        sFile.setPath(createNewPath(path, newLabel));
        sFile.update(sFile.getId());

        // 更新文件路径
        // 先更新上级路径再更新文件路径
        DBUtils.updateAllFilesPath(path, createNewPath(path, newLabel));
    }

    public static void updateAllFilesPath(String oldPath, String newPath) {
        Log.d(TAG, "更新所有文件路径, oldPath : " + oldPath + " , new Path : " + newPath);
        // Each subfolder's old path is kept before its row is rewritten so the recursion can still
        // find its children; with no children the loop does nothing.
        List<SFile> files = getFiles(oldPath);
        for (SFile f : files) {
            if (f.isFile()) {
                // A file's old path is ignored: label "x.jpg" under new folder "/root/new" becomes
                // "/root/new/x.jpg".
                f.setPath(newPath + "/" + f.getLabel());
            } else {
                String path = f.getPath();
                String childPath = newPath + "/" + f.getLabel();
                f.setPath(childPath);
                updateAllFilesPath(path,childPath);
            }
            // A folder's row is saved only after its whole subtree has been rewritten.
            f.update(f.getId());
        }
    }

    //修改文件缩略图
    public static void updateThumb( String path,String thumbnail) {
        Log.i(TAG,"更新缩略图 , path : " + path + " , thumb : " + thumbnail);
        // The path must name an indexed row, or the setter throws NullPointerException.
        SFile sFile = findFileByPath(path);
        sFile.setThumbnail(thumbnail);
        sFile.update(sFile.getId());
    }

    //获取某个路径下的所有文件
    public static List<SFile> getFiles(String path) {
        Log.i(TAG,"获取此路径下的所有文件：" + path );
        // Every row is loaded on each call, so recursive callers rescan the whole table at each
        // level.
        List<SFile> files = DataSupport.findAll(SFile.class);
        List<SFile> rFiles = new ArrayList<>();
        for (SFile f : files) {
            // Splits on the literal text path + "/" (Pattern.quote stops dots acting as regex).
            // For path "/a": "/a/b" gives ["", "b"] and is kept; "/a/b/c" gives ["", "b/c"] and is
            // dropped; "/a" itself gives one piece and is dropped. The match is not anchored, so
            // "/x/a/b" also counts as a child of "/a".
            String[] ss = f.getPath().split(Pattern.quote(path + "/"));
            if (ss.length >= 2) {
                if (!ss[1].contains("/")) {
                    rFiles.add(f);
                    Log.i(TAG,"label : " + f.getLabel() + ",isFile : " + f.isFile());
                }
            }
        }
        return rFiles;
    }

    /*
     * 根据加密后的文件名查询文件信息
     */
    public static SFile getFileByEncyptName(String encyptName) {
        // First row with this exact encryptName, or null.
        List<SFile> files = DataSupport.where("encryptName = ?", encyptName).find(SFile.class);
        if (files.size() > 0) {
            return files.get(0);
        }
        return null;
    }

    /**
     * 获取所有文件包括文件夹
     */
    public static List<SFile> getAllFiles() {
        Log.i(TAG,"获取所有的sfile文件" );
        List<SFile> files = DataSupport.findAll(SFile.class);
        return files;
    }

    /**
     * 获取所有的文件 不包括文件夹
     */
    public static List<SFile> getAllFilesNoFolder(){
        List<SFile> all = DataSupport.findAll(SFile.class);
        List<SFile> data = new ArrayList<>();
        if (all.size() > 0){
            for (SFile s : all){
                if (s.isFile()){
                    data.add(s);
                }
            }
        }
        return data;
    }

    /*
     * 查询文件是否存在
     */
    public static boolean isFileExits(String path) {
        Log.i(TAG,"查询文件是否已经存在 , path : " + path );
        // Exact path match; a null list is treated as not found.
        List<SFile> files = DataSupport.where("path = ?", path).find(SFile.class);
        return files != null && files.size() > 0;
    }

    /*
     * 根据文件全路径查询文件
     */
    public static SFile findFileByPath(String path) {
        Log.i(TAG,"根据路径查询文件 path : " + path );
        // Null and empty paths return null without a query.
        if (path == null || path.equals("")) {
            return null;
        } else {
            List<SFile> files = DataSupport.where("path = ?", path).find(SFile.class);
            if (files != null && files.size() != 0) {
                return files.get(0);
            } else {
                return null;
            }
        }
    }

    //修改密码
    public static void setPass(String password) throws NoSuchAlgorithmException {
        Log.i(TAG,"设置密码");
        // The stored value is the Base64 MD5 of the password; an existing Pass row is reused,
        // otherwise a new one is saved.
        Pass pass = getPass();
        if (pass == null) {
            Pass p = new Pass();
            p.setMD5(MD5.encryptStr(password));
            p.save();
            Log.i(TAG,"新增密码" );
        } else {
            Pass p = pass;
            p.setMD5(MD5.encryptStr(password));
            // updateAll with no conditions writes the new hash to every Pass row, not only the
            // first.
            p.updateAll();
        }
    }

    //获取密码
    public static Pass getPass() {
        Log.i(TAG,"获取数据库中的密码串" );
        List<Pass> pass = DataSupport.findAll(Pass.class);
        if (pass == null || pass.size() == 0) {
            return null;
        } else {
            return pass.get(0);
        }
    }

    //通过方法路径名创建新的路径
    private static String createNewPath(String oldPath, String newName){
        // Keeps every segment but the last and appends newName: "/root/a/old" splits to ["",
        // "root", "a", "old"] and yields "/root/a/new". A trailing "/" yields no empty last
        // segment, so "/root/a/" becomes "/root/new".
        String[] heads = oldPath.split("/");
        String suffix = heads[heads.length-1].split("\\.")[heads[heads.length-1].split("\\.").length-1];
        StringBuilder sb = new StringBuilder();
        for(int i=0;i<heads.length-1;i++){
            sb.append(heads[i]).append("/");
        }
        sb.append(newName);
        Log.i(TAG,"新路径 ： " + sb.toString());
        return sb.toString();
    }

    public static void initPathRet(){
        // Call before each getPathAllFiles walk; otherwise rows from earlier walks stay in ret.
        ret = new ArrayList<>();
    }

    public static List<SFile> getPathAllFiles(String path){
        // Walks the subtree depth first, adding only file rows to the shared ret; the returned
        // list is ret itself, so a later walk without initPathRet appends to the list the caller
        // already holds.
        List<SFile> files = getFiles(path);
        for(SFile f : files){
            if(f.isFile()){
                Log.i(TAG,"添加文件到结果 : " + f.getPath());
                ret.add(f);
            }else{
                getPathAllFiles(f.getPath());
            }
        }
        return ret;
    }

    /**
     * description : 获取到所有的文件的名字 用于下载时的判断
     */
    public static String[] getFileNameArray(){
        // Labels of all rows, folders included, in query order; repeated labels appear more than
        // once.
        List<SFile> sFiles = DataSupport.findAll(SFile.class);
        List<String> strings = new ArrayList<>();
        for (SFile f : sFiles){
            strings.add(f.getLabel());
        }
        return strings.toArray(new String[strings.size()]);
    }


    /**
     * description : 获取前三次的访问的记录
     */
    public static List<History> findHistories(){
        // Newest three rows by time, fewer if fewer exist; rows with time 0 or less are skipped.
        List<History> history =
        DataSupport.where("time > 0").order("time desc").limit(3).find(History.class);
        return history;
    }

    /**
     * description : 添加浏览历史
     */
    public static void addHistory(String encryptName){
        // Keyed by encryptName: an existing row only gets a fresh time, so each name appears once
        // and moves to the top of findHistories.
        List<History> history = DataSupport.where("encryptName = ?", encryptName)
                .find(History.class);
        if (history.size() > 0){
            History h = history.get(0);
            h.setTime(System.currentTimeMillis());
            h.update(h.getId());
        }else{
            History h = new History();
            h.setTime(System.currentTimeMillis());
            h.setEncryptName(encryptName);
            h.save();
        }
        HistoryEvent ev = new HistoryEvent();
        ev.setAction(Actions.UPDATE_HISTORY);
        // Posted for both the update and the insert.
        EventBus.getDefault().post(ev);
    }


    /**
     * description : 删除浏览记录
     */
    public static void deleteHistory(String encryptName){
        // Removes every row with this name and posts no event.
        DataSupport.deleteAll(History.class, "encryptName = ?", encryptName);
    }

    /**
     * @Description: 加密并备份db
     */
    public static void backupDb(String pathName) throws Exception {
        // All rows, folders included, are written as one JSON array encrypted with AES; the key is
        // the MD5 digest of Aes.seq, Base64-decoded back to raw bytes.
        List<SFile> files = getAllFiles();
        File dbFile = new File(pathName + "/db.sc");
        // If the file neither exists nor can be created, nothing is written; an existing db.sc is
        // overwritten because FileOutputStream truncates it.
        if (dbFile.exists() || dbFile.createNewFile()) {
            try (FileOutputStream fos = new FileOutputStream(dbFile)) {
                String json = new Gson().toJson(files);
                Log.d(TAG, "write sfile json : " + json);
                byte[] bytes = Aes.stringEncrypt(Base64.decode(MD5.encryptStr(Aes.seq)),json);
                fos.write(bytes);
            }
        }
    }

    /**
     * @Description: 加密并备份key
     */
    public static void backupPass(String pathName) throws Exception {
        // Only the first Pass row is saved, encrypted with the same key as backupDb; with no Pass
        // row, other.sc is not written.
        List<Pass> pass = DataSupport.findAll(Pass.class);
        if (pass != null && pass.size() != 0) {
            Pass pass1 = pass.get(0);
            String s = new Gson().toJson(pass1);
            byte[] bytes = Aes.stringEncrypt(Base64.decode(MD5.encryptStr(Aes.seq)),s);
            File other = new File(pathName + "/other.sc");
            if (other.exists() || other.createNewFile()) {
                try (FileOutputStream fos = new FileOutputStream(other)) {
                    fos.write(bytes);
                }
            }
        }
    }

    /**
     * @Description: 获取所有联系人
     */
    public static List<DarkContact> getAllDarkContacts(){
        return DataSupport.findAll(DarkContact.class);
    }

    public static int countSFiles(){
        // Counts every SFile row, folders included.
        return DataSupport.count(SFile.class);
    }

    public static List<SFile> findRecentlyAddFiles(){
        // Newest three file rows by lastModifyTime; the isFile condition leaves out folders, and
        // rows with a time of 0 or less are skipped.
        List<SFile> sFiles =
                DataSupport.where("lastModifyTime > 0 and isFile = 1").order("lastModifyTime desc").limit(3).find(SFile.class);
        // A null result becomes an empty list so callers can always iterate.
        if(sFiles == null)
            return new ArrayList<>();
        return sFiles;
    }

    /**
     * 查询音频文件
     */
    public static List<SFile> findAllMusicFiles(Context context){
        // Every row, folders included, is tested by suffix; newFolder sets no suffix, so folders
        // are tested with whatever SFile holds when unset.
        List<SFile> allFiles = DataSupport.findAll(SFile.class);
        List<SFile> musicFiles = new ArrayList<>();
        for(SFile file : allFiles){
            if(FileUtils.isMusic(context,file.getSuffix()))
                musicFiles.add(file);
        }
        return musicFiles;
    }

    /**
     * 查询视频文件
     */
    public static List<SFile> findAllVideoFiles(Context context){
        // Same full scan as the music filter, using the video test.
        List<SFile> allFiles = DataSupport.findAll(SFile.class);
        List<SFile> videoFiles = new ArrayList<>();
        for(SFile file : allFiles){
            if(FileUtils.isVideo(context,file.getSuffix()))
                videoFiles.add(file);
        }
        return videoFiles;
    }

    /**
     * 查询图片文件
     */
    public static List<SFile> findAllPictureFiles(Context context){
        // Same full scan, using the image test.
        List<SFile> allFiles = DataSupport.findAll(SFile.class);
        List<SFile> pictureFiles = new ArrayList<>();
        for(SFile file : allFiles){
            if(FileUtils.isImage(context,file.getSuffix()))
                pictureFiles.add(file);
        }
        return pictureFiles;
    }

    /**
     * 查询文档文件
     */
    public static List<SFile> findAllDocFiles(Context context){
        List<SFile> allFiles = DataSupport.findAll(SFile.class);
        List<SFile> docFiles = new ArrayList<>();
        for(SFile file : allFiles){
            // A row counts as a document if any of the six suffix tests matches; the || chain
            // stops at the first match.
            if(FileUtils.isFlash(context,file.getSuffix()) ||
                    FileUtils.isPdf(context,file.getSuffix()) ||
                    FileUtils.isPpt(context,file.getSuffix()) ||
                    FileUtils.isWord(context,file.getSuffix()) ||
                    FileUtils.isExcel(context,file.getSuffix()) ||
                    FileUtils.isText(context,file.getSuffix()))
                docFiles.add(file);
        }
        return docFiles;
    }

    /**
     * 查询Apk文件
     */
    public static List<SFile> findAllAPK(Context context){
        List<SFile> allFiles = DataSupport.findAll(SFile.class);
        List<SFile> apkFiles = new ArrayList<>();
        for(SFile file : allFiles){
            // Same full scan, but the APK test takes only the suffix.
            if(FileUtils.isApk(file.getSuffix()))
                apkFiles.add(file);
        }
        return apkFiles;
    }


    /**
     * @Description: 查找联系人
     */
    public static DarkContact findDarkContactByName(String name){
        // First contact with this exact name, or null.
        List<DarkContact> darkContacts = DarkContact.where("name = ?", name).find(DarkContact.class);
        if(darkContacts != null && darkContacts.size() > 0){
            return darkContacts.get(0);
        }
        return null;
    }

    /**
     * @Description: 添加或更新联系人
     */
    public static void addDarkContact(String name, String phone, String email, String remarks) {
        // Keyed by name: an existing contact has its phone, email and remarks overwritten, so
        // repeated calls with one name never add a second row; otherwise a new row is saved.
        DarkContact darkContact = findDarkContactByName(name);
        if(darkContact != null){
            darkContact.setName(name);
            darkContact.setRemarks(remarks);
            darkContact.setPhone(phone);
            darkContact.setEmail(email);
            darkContact.update(darkContact.getId());
        }else{
            DarkContact newDarkContact = new DarkContact();
            newDarkContact.setEmail(email);
            newDarkContact.setName(name);
            newDarkContact.setPhone(phone);
            newDarkContact.setRemarks(remarks);
            newDarkContact.save();
        }
    }
}
