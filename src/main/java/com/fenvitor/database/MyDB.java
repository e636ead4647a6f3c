/*
 * Local SQLite store for favorite paths, recently visited paths and download records, built on
 * SQLiteOpenHelper. Building it opens the database once so the tables exist, and each operation
 * then opens the writable database when needed. Favorites and recents keep one row per path with a
 * millisecond timestamp, refreshed by deleting and then inserting. A download row is inserted with
 * status 0 when a system download starts. setDownloadSuccessById moves it to status 1 after
 * copying the finished file next to the recorded target path.
 */
package com.fenvitor.database;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.fenvitor.App;
import com.fenvitor.model.DownloadItem;
import com.fenvitor.model.Favorite;
import com.fenvitor.utils.FileUtils;
import com.fenvitor.utils.LogUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MyDB extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "mosaic.db";
    /**
     * Raising this number makes onUpgrade drop and recreate all three tables, which discards
     * stored favorites, recents and downloads.
     */
    private static final int DATABASE_VERSION = 11;//数据库版本号
    private static final String CREATE_TABLE = "CREATE table IF NOT EXISTS ";
    private static final String DROP_TABLE = "DROP TABLE IF EXISTS ";
    private final String TAG="MyDB";

    /**
     * 收藏表，最近访问表
     * 每张表只记录path和time
     */
    public interface FavoriteTable {
        String TABLE_NAME = "favorite";
        String PATH = "path";
        String TIME = "time";
        String CREATE_TABLE_SQL = CREATE_TABLE
                + TABLE_NAME + "(" + PATH + " TEXT PRIMARY KEY," + TIME + " INTEGER)";
        String DROP_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }
    public interface RecentTable {
        String TABLE_NAME = "recent";
        String PATH = "path";
        String TIME = "time";
        String CREATE_TABLE_SQL = CREATE_TABLE
                + TABLE_NAME + "(" + PATH + " TEXT," + TIME + " INTEGER)";
        String DROP_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }
    public interface DownloadTable{
        String TABLE_NAME="download";
        /**
         * The ID column has TEXT affinity, so the numeric ID is stored as text and every lookup
         * passes String.valueOf(id).
         */
        String DOWNLOAD_ID="downloadId";
        String DOWNLOAD_URL="url";
        String DOWNLOAD_STATUS="status";
        String FILE_NAME="fileName";
        String FILE_PATH="filePath";
        String CREATE_TIME="time";
        //0:下载中，1：下载完成

        String CREATE_TABLE_SQL = CREATE_TABLE
                + TABLE_NAME + "(" + DOWNLOAD_ID + " TEXT PRIMARY KEY," +
                  DOWNLOAD_URL + " TEXT," +
                    DOWNLOAD_STATUS + " INTEGER," +
                    FILE_NAME + " TEXT," +
                    FILE_PATH + " TEXT," +
                    CREATE_TIME + " INTEGER)";
        String DROP_TABLE_SQL = DROP_TABLE + TABLE_NAME;
    }

    public MyDB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        // Opening the database here runs onCreate on first use, or onUpgrade when the version has
        // risen, before any other call.
        getReadableDatabase();//第一次onCreate，创建数据库
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        //创建表
        LogUtil.i(TAG,"DB数据库onCreate,创建部分表");
        db.execSQL(FavoriteTable.CREATE_TABLE_SQL);
        db.execSQL(RecentTable.CREATE_TABLE_SQL);
        db.execSQL(DownloadTable.CREATE_TABLE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        //更新数据库，删除旧表后重建
        LogUtil.i(TAG,"DB数据库版本升级,调用onUpgrade");
        db.execSQL(FavoriteTable.DROP_TABLE_SQL);
        db.execSQL(RecentTable.DROP_TABLE_SQL);
        db.execSQL(DownloadTable.DROP_TABLE_SQL);
        // Rebuilding through onCreate gives new and upgraded databases the same schema.
        onCreate(db);
    }

    //收藏操作
    public void insertFavorite(List<String> paths){
        SQLiteDatabase db=getWritableDatabase();
        for(int i=0;i<paths.size();i++){
            // Deleting first lets a path that is already a favorite be added again with a fresh
            // time instead of hitting the primary key.
            db.delete(FavoriteTable.TABLE_NAME, FavoriteTable.PATH + " =?", new String[]{String.valueOf(paths.get(i))});
            ContentValues values = new ContentValues();
            values.put(FavoriteTable.PATH, paths.get(i));
            values.put(FavoriteTable.TIME, System.currentTimeMillis());
            db.insert(FavoriteTable.TABLE_NAME, null, values);
        }
        db.close();
    }
    public List<Favorite> getAllFavorite(){
        List<Favorite> datas=new ArrayList<>();
        SQLiteDatabase db=getWritableDatabase();
        // No order is requested, so rows come back in SQLite's default order, and
        // Favorite.parseFromCursor reads each row.
        Cursor cursor = db.query(FavoriteTable.TABLE_NAME, null, null, null, null, null, null, null);
        while (cursor.moveToNext()){
            datas.add(Favorite.parseFromCursor(cursor));
        }
        if (cursor != null) {
            cursor.close();
        }
        return datas;
    }
    public void deleteFavorite(List<String> paths){
        SQLiteDatabase db=getWritableDatabase();
        for(int i=0;i<paths.size();i++){
            //按路径删除
            db.delete(FavoriteTable.TABLE_NAME,FavoriteTable.PATH+" =?",new String[]{String.valueOf(paths.get(i))});
        }
    }
    public void clearAllFavorite(){
        SQLiteDatabase db=getWritableDatabase();
        db.delete(FavoriteTable.TABLE_NAME,null,null);
    }

    //最近浏览操作
    public void insertRecent(String path){
        SQLiteDatabase db=getWritableDatabase();
        // Visiting a path again removes its old row, so each path appears once and its time is the
        // latest visit.
        db.delete(RecentTable.TABLE_NAME, RecentTable.PATH + " =?", new String[]{String.valueOf(path)});
        ContentValues values = new ContentValues();
        values.put(RecentTable.PATH, path);
        values.put(RecentTable.TIME, System.currentTimeMillis());
        db.insert(RecentTable.TABLE_NAME, null, values);
        db.close();
    }
    public List<Favorite> getAllRecent(){
        List<Favorite> datas=new ArrayList<>();
        SQLiteDatabase db=getWritableDatabase();
        Cursor cursor = db.query(RecentTable.TABLE_NAME, null, null, null, null, null, null, null);
        while (cursor.moveToNext()){
            // Recent rows have the same path and time columns as favorites, so the same Favorite
            // parser is used.
            datas.add(Favorite.parseFromCursor(cursor));
        }
        if (cursor != null) {
            cursor.close();
        }
        return datas;
    }
    public void deleteRecent(List<String> paths){
        SQLiteDatabase db=getWritableDatabase();
        for(int i=0;i<paths.size();i++){
            //按路径删除
            db.delete(RecentTable.TABLE_NAME,RecentTable.PATH+" =?",new String[]{String.valueOf(paths.get(i))});
        }
    }
    public void clearAllRecent(){
        SQLiteDatabase db=getWritableDatabase();
        db.delete(RecentTable.TABLE_NAME,null,null);
    }

    //下载操作
    public void insertDownload(long id,String url,String fileName,String filePath){
        LogUtil.i(TAG,"插入下载记录：id="+id+",url="+url+",path="+filePath);
        SQLiteDatabase db=getWritableDatabase();
        ContentValues values=new ContentValues();
        values.put(DownloadTable.DOWNLOAD_ID,id);
        values.put(DownloadTable.DOWNLOAD_URL,url);
        // If the ID already exists it conflicts with the primary key; SQLiteDatabase.insert then
        // returns -1 without throwing and keeps the first row.
        values.put(DownloadTable.DOWNLOAD_STATUS,0);
        values.put(DownloadTable.FILE_NAME,fileName);
        values.put(DownloadTable.FILE_PATH,filePath);
        values.put(DownloadTable.CREATE_TIME,System.currentTimeMillis());
        db.insert(DownloadTable.TABLE_NAME,null,values);
        db.close();
    }
    public void setDownloadSuccessById(long id){
        /**
         * 根据下载ID设置下载成功,把文件拷贝到指定目录，并更新状态
         */
        LogUtil.i(TAG,"id为"+id+"的任务下载完毕，更新状态");
        SQLiteDatabase db=getWritableDatabase();
        Cursor cursor=db.query(DownloadTable.TABLE_NAME,null,DownloadTable.DOWNLOAD_ID+" =?",
                new String[]{String.valueOf(id)},null,null,DownloadTable.CREATE_TIME+" desc",null);
        // With zero rows, or more than one, the method ends without changing the status, so the
        // record stays at 0.
        if(cursor.getCount()!=1){
            LogUtil.e(TAG,"根据下载ID查不到唯一结果！！！"+cursor.getCount());
            cursor.close();
            return;
        }
        cursor.moveToFirst();
        String filePath = cursor.getString(cursor.getColumnIndex(DownloadTable.FILE_PATH));
        cursor.close();
        ContentValues values=new ContentValues();
        values.put(DownloadTable.DOWNLOAD_STATUS,1);

        // 通过ID向下载管理查询下载任务
        String saveFilePath=null;
        DownloadManager downloadManager= (DownloadManager) App.getInstance().getSystemService(Context.DOWNLOAD_SERVICE);

        DownloadManager.Query query = new DownloadManager.Query();
        query.setFilterById(id);
        Cursor cur = downloadManager.query(query);
        if (cur.moveToFirst()) {
            // API levels above M read the local URI column and take its path, while older levels
            // read the local filename column directly.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                String fileUri = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                if (fileUri != null) {
                    saveFilePath = Uri.parse(fileUri).getPath();
                }
            } else {
                saveFilePath = cur.getString(cur.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
            }
        }
        cur.close();
        // If the system has no local file for this ID, or the stored path is empty, no copy is
        // made and the status is not updated.
        if(TextUtils.isEmpty(saveFilePath)||TextUtils.isEmpty(filePath)) {
            LogUtil.e(TAG, "原始文件路径和目标文件路径有空值!");
            return;
        }
        //拷贝
        File file=new File(saveFilePath);
        File fileTarget=new File(filePath);
        // The copy goes into the target's folder under the downloaded file's own name. For
        // example, a download at /d/Download/a.jpg with stored path /s/App/b.jpg is copied to
        // /s/App/a.jpg.
        File copyFile=new File(fileTarget.getParentFile(),file.getName());
        FileUtils.copyFile(file.getAbsolutePath(),copyFile.getAbsolutePath());

        // The status becomes 1 only after the copy call returns.
        db.update(DownloadTable.TABLE_NAME,values,DownloadTable.DOWNLOAD_ID+" =?",new String[]{String.valueOf(id)});
        db.close();
    }
    public List<DownloadItem> getDownloadItemsByStatus(int status){
        List<DownloadItem> datas=new ArrayList<>();
        SQLiteDatabase db=getWritableDatabase();
        //根据状态查找
        Cursor cursor=db.query(DownloadTable.TABLE_NAME,null,DownloadTable.DOWNLOAD_STATUS+" =?",
                new String[]{String.valueOf(status)},null,null,DownloadTable.CREATE_TIME+" desc",null);
        // Rows arrive newest first by creation time.
        while(cursor.moveToNext()){
            datas.add(DownloadItem.parseFromCursor(cursor));
        }
        if(cursor!=null){
            cursor.close();
        }
        return datas;
    }
    public void deleteDownload(long id){
        SQLiteDatabase db=getWritableDatabase();
        // This removes only the local record; the DownloadManager task with this ID is not touched
        // here.
        db.delete(DownloadTable.TABLE_NAME,DownloadTable.DOWNLOAD_ID+" =?",new String[]{String.valueOf(id)});
    }
    public void clearAllDownload(){
        SQLiteDatabase db=getWritableDatabase();
        db.delete(DownloadTable.TABLE_NAME,null,null);
    }
}
