/*
 * Abstract base record for a game's mapping data, holding package name, id, display name, flags
 * and a gesture group. Setters fill some fields, and toString renders the record as one line.
 */
package com.brisato.lib.controller;

import android.util.SparseIntArray;

public abstract class MapInfo {
   /**
    * No default, so it stays null until setGamePackageName runs, unlike gameName, which starts
    * empty.
    */
   protected String gamePackageName;
   protected long gameId = 0L;
   protected String gameName = "";
   private boolean isSDK = false;
   protected boolean isExternal = false;
   private boolean isExistTouch = false;
   private int gameType = 0;
   private boolean isVRGame = false;
   private boolean isExistInteralPic = false;
   private int gestureGroupId = -1;
   private long time = 0L;
   protected int flag = 0;
   private int isSelect2Exit = 0;
   /**
    * Maps int keys to int values; toString prints it through SparseIntArray's own string form.
    */
   private SparseIntArray flagMap = new SparseIntArray();


   public void setGamePackageName(String gamePackageName) {
      this.gamePackageName = gamePackageName;
   }

   public void setGameName(String gameName) {
      this.gameName = gameName;
   }

   public final void resetSelectToExit(int selectToExit) {
      this.isSelect2Exit = 0;
   }

   public void setFlag(int flag) {
      this.flag = flag;
   }

   @Override
   public String toString() {
      // Joins the fields into one bracketed line; a null package name prints as the text null.
      return "MapInfo [gameId=" + this.gameId + ", gamePackageName=" + this.gamePackageName + ", gameName=" + this.gameName
            + ", isSDK=false, isExternal=" + this.isExternal + ", isExistTouch=false, gameType=0, isVRGame=false, isExistInteralPic=false, gesture_group_id="
            + this.gestureGroupId + ", time=0, flag=" + this.flag + ", flagMap=" + this.flagMap + ", isSelect2Exit=" + this.isSelect2Exit + "]";
   }
}
