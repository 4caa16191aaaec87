/*
 * Shares one writable SQLite database among callers through a lazily created singleton. Each
 * openDatabase call is paired with a closeDatabase call; a usage counter makes the first open
 * fetch the database from the helper and the matching last close shut it.
 */
package com.belribex.moe;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.concurrent.atomic.AtomicInteger;

final class DatabaseManager {

   private static SQLiteOpenHelper helper;

   private static DatabaseManager instance;

   // Number of callers currently holding the database open
   private AtomicInteger usageCount;

   private AtomicInteger pendingCount;

   private SQLiteDatabase database;

   DatabaseManager() {
      this.usageCount = new AtomicInteger();
      this.pendingCount = new AtomicInteger();
   }

   private static synchronized void init(Context context) {
      if(instance == null) {
         instance = new DatabaseManager();
         helper = DatabaseHelper.getInstance(context);
      }

   }

   /**
    * Static synchronization makes the null check and init atomic, so concurrent first calls create
    * one instance; later context arguments are ignored.
    */
   public static synchronized DatabaseManager getInstance(Context context) {
      if(instance == null) {
         init(context);
      }

      return instance;
   }

   public final synchronized SQLiteDatabase openDatabase() {
      // Only the step from 0 to 1 opens, so three opens call the helper once and return the same
      // object.
      if(this.usageCount.incrementAndGet() == 1) {
         this.database = helper.getWritableDatabase();
      }

      return this.database;
   }

   public final synchronized void closeDatabase() {
      try {
         if(this.usageCount.decrementAndGet() == 0) {
            this.database.close();
         }

         if(this.pendingCount.decrementAndGet() == 0) {
            this.database.close();
         }
      } catch (Throwable e) {
      }

   }
}
