package com.ralnozo.app.struct;

/**
 * Only ShareCommentData names it, as the answer class of adding a share comment.
 */
public class ShareCommentRewardVO extends BaseResult {
}
