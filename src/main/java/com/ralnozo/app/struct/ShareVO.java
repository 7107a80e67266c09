package com.ralnozo.app.struct;

/**
 * Only holds Share, the element type of ShareListVO and MyShareListVO; nothing reads a share's
 * fields.
 */
public class ShareVO {

	public class Share {
	}
}
