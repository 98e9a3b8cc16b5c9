/*
 * Forwards game lifecycle and level events to the Umeng analytics SDK, using the context stored by
 * Init, which must run first. onResume and onPause are called from the matching activity
 * callbacks. functions dispatches on one of the four UMENG_EVT_ codes and passes str as the level
 * name for the level events.
 */
package com.welsavio.strategylegion;

import android.content.Context;

import com.umeng.analytics.MobclickAgent;
import com.umeng.analytics.game.UMGameAgent;

public class Umeng {
	/**
	 * Event codes accepted by functions; an unknown code does nothing.
	 */
	public static final int UMENG_EVT_PAUSE		=	0;
	public static final int UMENG_EVT_STARTLV	=	1;
	public static final int UMENG_EVT_FAILLV	=	2;
	public static final int UMENG_EVT_FINISHLV	=	3;
	
	/**
     * Activity实例
     */
	public static Context g_game;
	
	/**
	 * 初始化
	 */
	public static void Init(Context arg) {
		g_game = arg;
		// 开启测试模式
		UMGameAgent.setDebugMode(true);
		UMGameAgent.init(g_game);
		// 设置为游戏场景
		MobclickAgent.setScenarioType(g_game, MobclickAgent.EScenarioType.E_UM_GAME);
	}
	
	/**
	 * 当程序出现onResume的时候，调用这个方法
	 */
	public static void onResume() {
		UMGameAgent.onResume(g_game);
		System.out.println("HHH---MobclickAgent.onResume");
	}
	
	/**
	 * 当程序出现onPause的时候，调用这个方法
	 */
	public static void onPause() {
	    UMGameAgent.onPause(g_game);
	    System.out.println("HHH---MobclickAgent.onPause");
	}

	/**
	* 控制U盟插件不同功能实现
	* param i 功能编号
	* param str 所传递参数
	*/
	public static void functions(int i, String str) {	
		//关闭程序调用
		if (i == Umeng.UMENG_EVT_PAUSE) {
			// Despite the PAUSE name, this code reports that the process is being killed.
			MobclickAgent.onKillProcess(g_game);
			System.out.println("HHH---MobclickAgent.onKillProcess");
		}
		//开始闯关
		if (i == Umeng.UMENG_EVT_STARTLV) {
			UMGameAgent.startLevel(str);
			System.out.printf("HHH---UMGameAgent.startLevel %s\n", str);
		}
		//挑战失败
		if (i == Umeng.UMENG_EVT_FAILLV) {
			UMGameAgent.failLevel(str);
			System.out.printf("HHH---UMGameAgent.failLevel %s\n", str);
		}
		//挑战成功
		if (i == Umeng.UMENG_EVT_FINISHLV) {
			UMGameAgent.finishLevel(str);
			System.out.printf("HHH---UMGameAgent.finishLevel %s\n", str);
		}		
	}	
}
