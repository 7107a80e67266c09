package com.ralnozo.app.struct;

/**
 * Only ShareCommentData names it (as the answer class and for its list element); nothing reads
 * a share comment's fields.
 */
public class ShareCommentVO extends BaseResult {

	public class ShareComment {
	}
}
