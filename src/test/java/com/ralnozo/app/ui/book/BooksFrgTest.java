/*
 * Tests of the books tab's header and its two page labels on the main screen. A stored, known user
 * puts the nickname in the header, and tapping it opens EditInfoAct. A uid the server does not
 * know leaves the default label, and the header opens LoginAct. The history and collect labels
 * move the ViewPager and swap the history label between its select and default colours.
 */
package com.ralnozo.app.ui.book;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.TextView;

import com.ralnozo.app.R;
import com.ralnozo.app.host.Host;
import com.ralnozo.app.ui.CCMainAct;
import com.ralnozo.app.ui.user.EditInfoAct;
import com.ralnozo.app.ui.user.LoginAct;
import com.ralnozo.app.util.Setting;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** The books tab's header and its two page labels. */
public class BooksFrgTest extends BooksTestBase {

	@Test
	public void headerShowsTheStoredUserAndTheLabelsSwitchPages() throws Exception {
		storedUser("head@mail.example", "secret1", "Header");
		final CCMainAct main = mainOnBooks();
		// The nickname is waited for rather than asserted at once, since the label only reads it
		// some time after the screen opens.
		Host.waitFor("the user's nickname", () -> "Header".equals(text(main, R.id.books_btn_login_1)));
		Host.tap(main.findViewById(R.id.books_btn_login_0));
		assertEquals(EditInfoAct.class, Host.next(main).getClass());

		ViewPager pages = (ViewPager) main.findViewById(R.id.books_tabcontents);
		TextView history = (TextView) main.findViewById(R.id.books_btn_history);
		Host.tap(history);
		// History selects page 1 and takes the select colour; collect then selects page 0 and
		// history goes back to the default colour.
		assertEquals(1, pages.getCurrentItem());
		assertEquals(main.getResources().getColor(R.color.cc_recom_tab_title_select), history.getCurrentTextColor());
		Host.tap(main.findViewById(R.id.books_btn_collect));
		assertEquals(0, pages.getCurrentItem());
		assertEquals(main.getResources().getColor(R.color.cc_recom_tab_title_default), history.getCurrentTextColor());
	}

	@Test
	public void aStoredUidTheServerDoesNotKnowKeepsTheDefaultLabelAndOpensLogin() {
		new Setting(RuntimeEnvironment.getApplication()).saveUid(99);
		final CCMainAct main = mainOnBooks();
		final Intent[] started = new Intent[1];
		// The tap is repeated on each poll because an early tap may start nothing; the first
		// intent found is kept in started[0].
		Host.waitFor("a screen opened from the header", () -> {
			Host.tap(main.findViewById(R.id.books_btn_login_1));
			started[0] = shadowOf(main).getNextStartedActivity();
			return started[0] != null;
		});
		assertEquals(LoginAct.class.getName(), started[0].getComponent().getClassName());
		// The unknown uid leaves the label on its default string.
		assertEquals(text(R.string.books_txt_0), text(main, R.id.books_btn_login_1));
	}
}
