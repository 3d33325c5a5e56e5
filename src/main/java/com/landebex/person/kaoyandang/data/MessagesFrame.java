/*
 * Holds four static string lists that are created empty when the class loads and that any code can
 * read or change directly.
 */
package com.landebex.person.kaoyandang.data;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人中心的消息中心，显示消息的所有数据
 */
public class MessagesFrame {
    public static List<String> ids, titles, contents, dates;

    static {
        ids = new ArrayList<String>();
        titles = new ArrayList<String>();
        contents = new ArrayList<String>();
        dates = new ArrayList<String>();
    }
}
