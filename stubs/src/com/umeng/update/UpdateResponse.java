// Stand-in for the Umeng update SDK's update details, which can't be had here: the stand-in check
// never finds an update, so there are no details to carry.
package com.umeng.update;

public class UpdateResponse {
}
