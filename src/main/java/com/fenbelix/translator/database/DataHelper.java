/*
 * Keeps a translation history in an SQLite file in the app's data directory, copied once from a
 * bundled asset of the same name when that file is missing. Each public method opens the database
 * read-write, runs its statement and closes it again, reassigning the shared database field, so no
 * connection stays open between calls. addTranslation stamps the row with the current time and
 * then calls deleteOverflow to trim old rows. getHistory reads every row back as Translation
 * objects, latest date first.
 */
package com.fenbelix.translator.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fenbelix.translator.entity.Translation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DataHelper {
 
    /**
     * Starts empty; the constructor replaces it with the full path of the database file.
     */
    public String databasePath = "";
    public String databaseName = "tradutor.sqlite";
    public File databaseFile;
  
  Context mContext;
  public SQLiteDatabase database = null;
   
    public DataHelper(Context c) {
       mContext = c;
       // The file sits directly in the data directory rather than in a databases subfolder, so the
       // path is built by hand here.
       databasePath = c.getApplicationInfo().dataDir + "/" + databaseName;
       databaseFile = new File(databasePath);        
       // An existing file is never overwritten, so a changed asset does not reach a copy already
       // deployed; a failed copy is only printed.
       if(!databaseFile.exists()) {
    
           try {
               deployDataBase(databaseName,databasePath);
           } catch (IOException e) {
               e.printStackTrace();
          }
       }
    }
    
     private void deployDataBase(String name,String targetPath) throws IOException {
         InputStream myInput = mContext.getAssets().open(name);
         OutputStream myOutput = new FileOutputStream(targetPath);
         // Copies in 1024-byte chunks and stops once read returns no more bytes.
         byte[] buffer = new byte[1024];
         int length;
         while ((length = myInput.read(buffer)) > 0) {
                myOutput.write(buffer, 0, length);
         }
         myOutput.flush();
         myOutput.close();
         myInput.close();
     }


     
     public void addTranslation(Translation t) {
        // The placeholders bind the values, so quotes or other SQL characters in the texts need no
        // escaping; no id is given in the insert.
        String sql = "INSERT INTO history (date, language_input, language_output, text_input, text_output) VALUES (?, ?, ?, ?, ?);";
        database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        database.execSQL(sql, 
        		new Object[]{
        				getDateTime(),
        				t.getLanguageInput(),
        				t.getLanguageOutput(),
        				t.getTextInput(), 
        				t.getTextOutput()
        				});
        database.close();
        // Trimming runs only after the insert's connection is closed, on a connection of its own.
        deleteOverflow();
     }
     
     public void removeTranslation(int id) {
        String sql = "DELETE FROM history WHERE id = '"+id+"';";
        database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        database.execSQL(sql);
        database.close();
     }
     
     public void deleteOverflow() {
    	// Skips the 100 highest ids and selects at most the next two. For example, with 101 rows
    	// only the lowest id lies past offset 100, so that row is deleted and 100 remain.
    	String offsetSql = "SELECT id FROM history  ORDER BY id DESC LIMIT 100,2";
        String sql = "DELETE FROM history WHERE id IN ("+offsetSql+");";
        database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
        database.execSQL(sql);
        database.close();
     }
    
     public ArrayList<Translation> getHistory() {
         ArrayList<Translation> dataList = new ArrayList<Translation>();
         database = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READWRITE);
         // Dates are compared as text; the zero-padded yyyy-MM-dd HH:mm:ss form from getDateTime
         // makes text order match time order.
         String query = "SELECT * FROM history ORDER BY date DESC;";
         Cursor cursor = database.rawQuery(query, null);
         if (cursor == null || cursor.getCount() == 0) {
             cursor.close();
             database.close();
             return dataList;
         }
         // Each row is read by column name, so the order of the table's columns does not matter.
         cursor.moveToFirst();
         do {
             Translation entity = new Translation();
             entity.setId(cursor.getInt(cursor.getColumnIndex("id")));
             entity.setDate(cursor.getString(cursor.getColumnIndex("date")));
             entity.setLanguageInput(cursor.getString(cursor.getColumnIndex("language_input")));
             entity.setLanguageOutput(cursor.getString(cursor.getColumnIndex("language_output")));
             entity.setTextInput(cursor.getString(cursor.getColumnIndex("text_input")));
             entity.setTextOutput(cursor.getString(cursor.getColumnIndex("text_output")));
             dataList.add(entity);
         } while (cursor.moveToNext());
         cursor.close();
         database.close();
         return dataList;
     }
     
     private String getDateTime() {
         // Locale.ENGLISH keeps the digits and layout the same whatever the device locale, which
         // the sort in getHistory and Translation's date parsing depend on.
         SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
         Date date = new Date();
         return dateFormat.format(date);
     }
    
}
