/*
 * Holds string constants: uppercase tags that name in-app operations, and relative server API
 * paths.
 */
package com.ralnozo.app.data;

/**
 * 接口类型
 */
public class ApiType {

    // 以下是程序内部字段

    public final static String CHECKUSER = "CHECKUSER";

    /**
     * Each tag's value equals its constant name. Being Strings, tags should be compared with
     * equals rather than ==.
     */
    public final static String LOGIN = "LOGIN";

    public final static String REGISTER = "REGISTER";

    public final static String GETUSER = "GETUSER";

    public final static String EDIT_AVATAR = "EDIT_AVATAR";

    public final static String EDIT_NICKNAME = "EDIT_NICKNAME";

    public final static String EDIT_PWD = "EDIT_PWD";

    public final static String COMMENT = "COMMENT";

    public final static String REPLY = "REPLY";

    public final static String GET_COMMENT = "GET_COMMENT";

    public final static String GET_REPLY = "GET_REPLY";

    // 以下是接口常量

    public final static String SHARELIST = "/share/info/index";//分享列表

    /**
     * Paths start with a slash so they can be appended directly to a base URL, as
     * BaseDataLoader.load does with API_URL + api.
     */
    public final static String SHARELIKE = "/share/info/addtolike"; //关注

    public final static String SHAREDETAIL = "/share/info/detail"; //分享详情

    public final static String COMMENTLIST = "/share/comment/index"; //评论列表

    public final static String MYSHARE = "/share/member/info"; //我的分享

    public final static String MYSHARELIST = "/share/info/myshare"; //我的作品

    public final static String SHARESUBMIT = "/share/upload/image"; //提交分享

    public final static String SENDCOMMENT = "/share/comment/addcomment"; //提交评论
}
