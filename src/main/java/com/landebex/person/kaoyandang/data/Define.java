/*
 * Holds app-wide network and image-loading settings. The server base address is read once from a
 * system property when the class loads. Image URLs, the page size and the shared Universal Image
 * Loader options build on it.
 */
package com.landebex.person.kaoyandang.data;

import android.content.Context;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * 服务器地址、分页大小和图片加载器的设置。
 */
public class Define {

	/** 设置服务器地址的系统属性名，如 -Dkaoyandang.server=http://127.0.0.1:8089/ */
	private static final String SERVER_PROPERTY = "kaoyandang.server";
	/** 没有设置时用本机的测试服务器 */
	private static final String DEFAULT_SERVER = "http://127.0.0.1:8089/";

	/** 接口地址前缀，后接 "GraduateService/..."；类加载时从系统属性读取一次 */
	public static String BASEURL = server();
	/** 图片地址前缀，后接 "FileManagerService/img/..." 或 "GraduateService/img/..."；与 BASEURL 同一个服务器 */
	public static String BASEADDR = BASEURL;

	/** 分页列表每页的条数 */
	public static final int CountEveryPage = 10;

	/**
	 * Created on first use by getDisplayImageOptions and then shared by every caller.
	 */
	private static DisplayImageOptions displayImageOptions;

	/** 读取服务器地址，保证以 "/" 结尾 */
	private static String server() {
		String server = System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER);
		return server.endsWith("/") ? server : server + "/";
	}

	/** 初始化图片加载器，已初始化过则不再初始化 */
	public static void initImageLoader(Context context) {
		// ImageLoader must be initialised before any displayImage call. The guard lets this method
		// be called more than once without re-initialising.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(
					context.getApplicationContext()).build();
			ImageLoader.getInstance().init(config);
		}
	}

	/** 显示图片的选项：内存和磁盘都缓存 */
	public static DisplayImageOptions getDisplayImageOptions() {
		if (displayImageOptions == null) {
			displayImageOptions = new DisplayImageOptions.Builder()
					.cacheInMemory(true)
					.cacheOnDisk(true)
					.build();
		}
		return displayImageOptions;
	}
}
