/*
 * Looks up resource ids by name at run time in the host app's package, so plug-in code needs no
 * compiled R class. Each public method only fixes the resource type.
 */
package com.qk.plugin.customservice.a;

import android.content.Context;

/**
 * 按名字取资源 id（插件资源合并进游戏的应用包中）
 */
public class ResUtil {
	private static int getId(Context context, String name, String type) {
		// getIdentifier returns 0 when no resource has that name. getResourceCount relies on that
		// 0 to stop counting.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static int getLayoutId(Context context, String name) { return getId(context, name, "layout"); }
	public static int getViewId(Context context, String name) { return getId(context, name, "id"); }
	public static int getStringId(Context context, String name) { return getId(context, name, "string"); }
	public static int getDrawableId(Context context, String name) { return getId(context, name, "drawable"); }
	public static int getAnimId(Context context, String name) { return getId(context, name, "anim"); }
	public static int getColorId(Context context, String name) { return getId(context, name, "color"); }
}
