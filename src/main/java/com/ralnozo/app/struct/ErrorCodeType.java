/*
 * Maps numeric error codes to Chinese message strings through one static switch. Codes are grouped
 * by thousands: the 1000s cover input, signing, timestamps and login, the 2000s uploads, and the
 * 3000s to 8000s shares, gifts and comments.
 */
package com.ralnozo.app.struct;

/***
 * 错误代码提示
 */
public class ErrorCodeType {

    /***
     * 根据错误代码,获取错误信息
     */

    public static String getErr(int errCode) {
        String str = null;
        switch (errCode) {
            case 0:
                // Code 0 yields null, the same as the initial value, so callers get no message
                // when there is no error; 0 is the only input that returns null.
                str = null;
                break;
            case 1000:
                str = "输入为空";
                break;
            case 1001:
                str = "请求参数类型错误";
                break;
            case 1002:
                str = "参数sign签名不存在";
                break;
            case 1003:
                str = "时间戳time不存在";
                break;
            case 1004:
                str = "时间戳time超时";
                break;
            case 1005:
                str = "参数sign校验失败";
                break;
            case 1006:
                str = "用户id为空";
                break;
            case 1007:
                str = "用户不存在";
                break;

            // 1008 and 1009 have no case of their own, so they reach the default branch and come
            // back as "1008" and "1009".
            case 1010:
                str = "用户未登录";
                break;
            case 1011:
                str = "用户登录失败";
                break;
            case 2001:
                str = "上传失败";
                break;
            case 2002:
                str = "上传图片格式错误";
                break;
            case 2003:
                str = "上传图片大小超过限制";
                break;
            case 2004:
                str = "上传图片失败";
                break;
            case 2005:
                str = "分享已发布";
                break;
            case 2006:
                str = "上传图片数超过限制";
                break;
            case 3001:
                str = "无法创建分享";
                break;
            case 3002:
                str = "分享图片数量超过上限";
                break;

            case 4001:
                str = "分享id为空";
                break;
            case 4002:
                str = "分享内容不存在";
                break;
            case 4003:
                str = "此分享还在审核中";
                break;
            case 5001:
                str = "送鸡腿失败";
                break;
            case 5002:
                str = "已经送过鸡腿";
                break;
            case 5003:
                str = "不能给自己送鸡腿";
                break;
            // No 6000-range codes are listed, so 6001 returns the text "6001".
            case 7001:
                str = "分享标识id为空";
                break;
            case 8001:
                str = "评论内容为空";
                break;
            case 8002:
                str = "评论发表失败";
                break;
            case 8003:
                str = "评论id为空";
                break;
            case 8004:
                str = "点赞失败";
                break;
            case 8005:
                str = "已经点过赞";
                break;
            case 8006:
                str = "未通过审核的分享不允许发表评论";
                break;
            default:
                // Any code not listed, including negative ones, becomes its own decimal text. For
                // example, -5 returns "-5", which lets a caller show something even for an unknown
                // code.
                str = String.valueOf(errCode);
                break;
        }
        return str;
    }
}
