/*
 * Checks the exact toString of a MapInfo made as an anonymous subclass. Fields the test does not
 * set keep their defaults in the string, such as gesture_group_id -1 and an empty flagMap.
 */
package com.brisato.lib.controller;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MapInfoTest {

	@Test
	public void toStringShowsWhatTheSubclassSet() {
		MapInfo info = new MapInfo() {
			{
				gameId = 7;
				isExternal = true;
			}
		};
		info.setGamePackageName("com.example.game");
		info.setGameName("Racer");
		info.setFlag(3);
		info.resetSelectToExit(1);
		assertEquals("MapInfo [gameId=7, gamePackageName=com.example.game, gameName=Racer, isSDK=false,"
				+ " isExternal=true, isExistTouch=false, gameType=0, isVRGame=false, isExistInteralPic=false,"
				+ " gesture_group_id=-1, time=0, flag=3, flagMap={}, isSelect2Exit=0]", info.toString());
	}
}
