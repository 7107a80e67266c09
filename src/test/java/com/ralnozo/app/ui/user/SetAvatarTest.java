/*
 * Tests changing the avatar from the profile: the gallery path picks, crops and uploads a picture,
 * the camera path takes a photo and crops it, and a stale session ends in logout. The picker,
 * camera and crop screens are played by the test through receiveResult, with photo writing a real
 * PNG and crop scaling it to the size the crop intent asks for. MediaStoreScan is registered under
 * the media store authority in the camera test only. All three tests start from a stored user and
 * a loaded profile.
 */
package com.ralnozo.app.ui.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.ui.common.AvatarImage;
import com.ralnozo.app.util.Setting;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * NATIVE graphics mode lets the bitmaps hold real pixel data, which the colour check at the end of
 * the gallery test reads back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SetAvatarTest extends UserTestBase {

	/** A photo on the device: a red picture written to the file. */
	private static File photo(File file) throws IOException {
		// mkdirs makes the directory chain first so the stream can be opened on a path that has no
		// directory yet.
		file.getParentFile().mkdirs();
		// A 200 by 150 picture that crop scales to 130 by 130; being all red, any pixel of the
		// result is red whatever the scaling does.
		Bitmap bitmap = Bitmap.createBitmap(200, 150, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/** Taps the avatar row and picks an entry of the dialog: 0 gallery, 1 camera. */
	private static IntentForResult choose(Activity profile, int item) {
		// On a logged-in profile btn1 opens the avatar dialog, while EditInfoActTest expects the
		// same button to give prompt 8 when logged out.
		Host.tap(profile.findViewById(R.id.user_info_btn1));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		// Idling lets the chosen item's handler start its activity before the started intent is
		// read.
		Host.idle();
		return shadowOf(profile).getNextStartedActivityForResult();
	}

	/** Answers the crop request as the device's crop screen does: the image cut to the asked size. */
	private static void crop(Activity profile, Uri source) throws IOException {
		IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
		// The crop must come straight after the pick or capture, carry that image as its data and
		// ask for 130 by 130; the reply holds the scaled bitmap in the data extra.
		assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
		assertEquals(source, crop.intent.getData());
		int size = crop.intent.getIntExtra("outputX", 0);
		assertEquals(130, size);
		assertEquals(130, crop.intent.getIntExtra("outputY", 0));
		// The file is read back and decoded so the crop works on what was picked, not on a new
		// bitmap.
		byte[] file = Files.readAllBytes(new File(source.getPath()).toPath());
		Bitmap cropped = Bitmap.createScaledBitmap(BitmapFactory.decodeByteArray(file, 0, file.length), size, size, true);
		shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
	}

	/** Picks a red picture from the gallery and crops it. */
	private static void pickFromGallery(Activity profile) throws IOException {
		IntentForResult pick = choose(profile, 0);
		// The pick must be a GET_CONTENT for any image type; the test answers it with a file Uri
		// in the public pictures directory.
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());
		Uri picked = Uri.fromFile(photo(new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "red.png")));
		shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		crop(profile, picked);
	}

	@Test
	public void pickedImageBecomesTheAvatarServedByTheServer() throws Exception {
		storedUser("gallery@mail.example", "secret1", "Me");
		Activity profile = EditInfoActTest.profile("Me");
		pickFromGallery(profile);

		// First the server's record must get a thumb, then the avatar view must show a 130-wide
		// bitmap whose centre pixel (65, 65) is strongly red: red above 200 and green below 60.
		Host.waitFor("avatar uploaded", () -> server.user("gallery@mail.example").thumb != null);
		final AvatarImage avatar = (AvatarImage) profile.findViewById(R.id.user_info_img0);
		Host.waitFor("avatar from the server", () -> avatar.getBitmap() != null && avatar.getBitmap().getWidth() == 130);
		int pixel = avatar.getBitmap().getPixel(65, 65);
		assertTrue("red: " + Integer.toHexString(pixel), Color.red(pixel) > 200 && Color.green(pixel) < 60);
	}

	/** The device's media store: a scanned file keeps its own Uri. */
	public static class MediaStoreScan extends ContentProvider {
		/**
		 * Whatever the method, call turns the path in arg into a file Uri under EXTRA_STREAM;
		 * every other operation does nothing and returns null or 0.
		 */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			// Returning true reports the provider as loaded.
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void cameraPhotoIsCroppedAndACancelUploadsNothing() throws Exception {
		// Registered before the profile opens, so any media store call made on the camera path
		// reaches MediaStoreScan.
		Robolectric.setupContentProvider(MediaStoreScan.class, MediaStore.AUTHORITY);
		storedUser("camera@mail.example", "secret1", "Me");
		Activity profile = EditInfoActTest.profile("Me");
		IntentForResult camera = choose(profile, 1);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The photo is written where the capture intent points, and the camera's result carries no
		// data; the crop that follows must ask for that same Uri.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		photo(new File(output.getPath()));
		shadowOf(profile).receiveResult(camera.intent, Activity.RESULT_OK, null);

		IntentForResult crop = shadowOf(profile).getNextStartedActivityForResult();
		assertEquals(output, crop.intent.getData());
		// A cancelled crop must start nothing further, and the server must get no thumb.
		shadowOf(profile).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
		Host.idle();
		assertNull(shadowOf(profile).getNextStartedActivityForResult());
		assertNull(server.user("camera@mail.example").thumb);
	}

	@Test
	public void staleSessionLogsOutAndOpensLogin() throws Exception {
		storedUser("stale@mail.example", "secret1", "Me");
		// The stored ssid is replaced after storedUser, so the profile still shows the nickname
		// but the upload is refused: prompt 3, the profile finishes, LoginAct opens, the uid goes
		// to -1 and no thumb is stored.
		new Setting(RuntimeEnvironment.getApplication()).saveSsid("stale");
		final Activity profile = EditInfoActTest.profile("Me");
		pickFromGallery(profile);

		Host.waitFor("session refused", profile::isFinishing);
		assertEquals(text(R.string.user_info_prompt_3), prompt());
		assertEquals(LoginAct.class, Host.next(profile).getClass());
		assertEquals(-1, new Setting(profile).getUid());
		assertNull(server.user("stale@mail.example").thumb);
	}
}
