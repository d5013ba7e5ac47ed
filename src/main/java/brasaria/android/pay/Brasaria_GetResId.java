/*
 * Turns a resource name and type into an id in the host app's package at run time. The string and
 * drawable getters both load through that id.
 */
package brasaria.android.pay;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * 按名称查找资源, SDK 不使用 R 类
 */
public class Brasaria_GetResId {

	/**
	 * 资源id, 不存在时返回0
	 */
	public static int GetId(Context context, String name, String type) {
		// Returns 0 when no resource has that name and type.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}

	public static String GetString(Context context, String name) {
		// A missing name gives id 0, and loading id 0 throws Resources.NotFoundException. Callers
		// that may miss check GetId first, as GetToast_Ucenter does.
		return context.getString(GetId(context, name, "string"));
	}

	public static Drawable GetDrawable(Context context, String name) {
		return context.getResources().getDrawable(GetId(context, name, "drawable"));
	}
}
