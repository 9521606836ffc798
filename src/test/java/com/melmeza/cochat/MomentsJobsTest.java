/*
 * Drives the moments screens end to end against a server started once for the class, with the
 * posting user, the colleague and the moments app all registered there. Each test logs in from a
 * first start and acts as one user through the screens: posting photos, videos, links or emoji
 * text, choosing who may see a post, liking, commenting and replying. It then switches user, or
 * queries the server directly, to check what the other side received. The helpers postPhoto,
 * fromMenu and send share one pattern: the moments screen is handed a result, the share screen it
 * starts is launched by hand, and the share screen's result is passed back so the moments screen
 * posts it. The static author and colleague codes are set in startServer and read by later tests,
 * so it must run before any of them.
 */
package com.melmeza.cochat;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.melmeza.cochat.moments.activity.MomentsActivity;
import com.melmeza.cochat.moments.activity.MomentsDetailActivity;
import com.melmeza.cochat.moments.activity.MomentsMeActivity;
import com.melmeza.cochat.moments.activity.MomentsMeShareActivity;
import com.melmeza.cochat.moments.activity.MomentsMessageActivity;
import com.melmeza.cochat.moments.activity.MomentsShareActivity;
import com.melmeza.cochat.moments.activity.MomentsShareGroupActivity;
import com.melmeza.cochat.moments.activity.MomentsShareGroupEditActivity;
import com.melmeza.cochat.moments.activity.MomentsShareVisitorActivity;
import com.melmeza.cochat.ui.activity.BaseActivity;
import com.melmeza.cochat.ui.activity.MainActivity;
import com.melmeza.cochat.widget.EditFrameView;
import com.melmeza.echat.R;
import com.soundcloud.android.crop.Crop;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import stubs.server.StandInServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Moments: posting with a picture, who sees it, likes and comments, through the running app. */
@RunWith(AppHost.class)
public class MomentsJobsTest extends AppJobs {

    /**
     * The one password every user added here logs in with; logIn, switchUser and every direct
     * server call pass it alongside the user's phone number.
     */
    private static final String PASSWORD = "abc12345";
    /**
     * User codes returned by server.addUser; tests put them into request bodies (tag members,
     * cover owner, blacklist, share-group members) where the server expects a user code rather
     * than a phone number.
     */
    private static String author;
    private static String colleague;

    /**
     * Runs once before all tests, so every test after the first starts with the posts, tags and
     * records earlier tests left on the same server; each test therefore searches for its own
     * distinct text rather than counting posts.
     */
    @BeforeClass
    public static void startServer() {
        server = StandInServer.start();
        author = server.addUser("13800000011", PASSWORD, "王五", "总部");
        colleague = server.addUser("13800000012", PASSWORD, "赵六", "总部");
        server.addApp(AppHost.app("同事圈", "MOMENTS", "/app/moments", "办公"));
    }

    /**
     * The assertion message is the screen actually reached, so a login that stops on another
     * screen fails naming it instead of failing later on the cast.
     */
    private static MainActivity logIn(Activity login, String user) {
        Activity main = AppHost.logIn(login, server, user, PASSWORD);
        assertTrue(String.valueOf(main), main instanceof MainActivity);
        return (MainActivity) main;
    }

    /** Logs out and in again as another user. */
    private static MainActivity switchUser(Activity main, String user) {
        // Same check as logIn; callers keep the returned screen because later switches and tile
        // lookups must start from the current main screen, not an earlier one.
        Activity other = AppHost.switchUser(main, server, user, PASSWORD);
        assertTrue(String.valueOf(other), other instanceof MainActivity);
        return (MainActivity) other;
    }

    /** Opens the moments from their tile on the workbench. */
    private static MomentsActivity openMoments(Activity main) {
        // The tile is found by the label registered in startServer, so changing that label means
        // changing it in both places.
        Activity moments = AppHost.openTile(main, "同事圈");
        assertTrue(String.valueOf(moments), moments instanceof MomentsActivity);
        moments.getWindow().getDecorView().dispatchWindowFocusChanged(true); // Android focuses the shown window
        // The pause lets the screen's first feed load arrive before callers read the list.
        AppHost.run(2500);
        return (MomentsActivity) moments;
    }

    /** The feed's posts as the list holds them (text measuring under Robolectric gives no lines, so the list hides texts). */
    static String feed(Activity moments) {
        // The adapter is read instead of the row views, and each item's string form goes on its
        // own line, so assertions search the posts' stored fields (content, images, type, names)
        // as JSON-like text; an empty feed yields an empty string.
        Adapter adapter = ((ListView) moments.findViewById(R.id.moments_feeds)).getAdapter();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            all.append(adapter.getItem(i)).append('\n');
        }
        return all.toString();
    }

    /**
     * The camera hands back a photo to a feed screen (moments or a work circle); the person writes a text, may make
     * the post private, and sends it.
     */
    static void postPhoto(BaseActivity moments, String text, boolean privately) throws Exception {
        // Private means tapping row 1 of the public/private list; public passes an empty array,
        // which skips the visibility screen entirely and leaves the share at its default.
        postPhoto(moments, text, privately ? new int[] {1} : new int[0]);
    }

    /**
     * The same, visible as chosen by the rows tapped in turn on the visibility screen: n for the n-th of public and
     * private, or 10 + n for the n-th of the author's tags; none leaves it as it is (public).
     */
    static void postPhoto(BaseActivity moments, String text, int... visibility) throws Exception {
        // A real 40 by 30 PNG is written so the share screen and the upload have a decodable
        // image; the file name is fixed, so each call overwrites the previous call's photo.
        File photo = new File(moments.getCacheDir(), "IMG_moment.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The moments screen's result handler is called directly as if the camera had answered;
        // the same request code and extras are used by the video and blacklist tests.
        moments.onActivityResult(1111, Activity.RESULT_OK,
                new Intent().putExtra("FILETYPE", "IMAGE").putExtra("IMAGE_PATH", photo.getAbsolutePath()));
        // Robolectric only records the intent a screen starts, so the share screen is launched by
        // hand from it; the same intent is later passed to receiveResult so the moments screen can
        // match the answer to its request.
        Intent started = Shadows.shadowOf(moments).getNextStartedActivity();
        MomentsShareActivity share = AppHost.launch(MomentsShareActivity.class, started);
        ((EditText) share.findViewById(R.id.share_msg)).setText(text);
        // With no rows given, the visibility screen is never opened.
        if (visibility.length > 0) {
            // Tapping the visibility field starts the visitor screen, which is launched by hand
            // the same way as the share screen.
            share.findViewById(R.id.visibleMode).performClick();
            Intent toVisitor = Shadows.shadowOf(share).getNextStartedActivity();
            MomentsShareVisitorActivity visitor = AppHost.launch(MomentsShareVisitorActivity.class, toVisitor);
            for (int row : visibility) {
                // Rows below 10 are clicked in the public/private list; 10 and above first switch
                // to the tag list through its tab and click row minus 10, so 10 picks the first
                // tag. Rows are applied in the given order, so {10, 1} picks a tag and then
                // private, which aPostMadePrivateAfterPickingATagStaysWithItsAuthor relies on.
                if (row < 10) {
                    ((ListView) visitor.findViewById(R.id.visibleList)).performItemClick(null, row, row);
                } else {
                    visitor.findViewById(R.id.fenzhu).performClick();
                    ((ListView) visitor.findViewById(R.id.groupList)).performItemClick(null, row - 10, row - 10);
                }
            }
            // back(null) ends the visitor screen with its result; that result code and intent are
            // replayed to the share screen under the visitor's starting intent, as Robolectric
            // would not deliver them itself.
            visitor.back(null);
            Shadows.shadowOf(share).receiveResult(toVisitor, Shadows.shadowOf(visitor).getResultCode(),
                    Shadows.shadowOf(visitor).getResultIntent());
        }
        // The send button is found by its localized label, so the assertion fails if the label or
        // the button is missing.
        assertTrue(AppHost.tapText(share.getWindow().getDecorView(), share.getString(com.melmeza.base.R.string.button_send)));
        // After a short pause the share screen's result is handed to the moments screen, which
        // does the posting; the longer pause after it gives the upload and the refreshed feed time
        // before callers read it.
        AppHost.run(300);
        Shadows.shadowOf(moments).receiveResult(started, Shadows.shadowOf(share).getResultCode(),
                Shadows.shadowOf(share).getResultIntent());
        AppHost.run(3000);
    }

    @Test
    public void aPostWithAPictureReachesTheColleaguesFeed() throws Exception {
        // The author posts a public photo, sees it in their own feed, then the colleague must see
        // the same text and an attached image.
        MainActivity main = logIn(AppHost.firstStart(), "13800000011");
        MomentsActivity moments = openMoments(main);
        postPhoto(moments, "今天的工地照片", false);
        assertTrue(feed(moments), feed(moments).contains("今天的工地照片"));
        // Finishing the author's moments screen before switching keeps its list from being read by
        // mistake and lets the next openMoments start a fresh screen.
        moments.finish();

        MomentsActivity seen = openMoments(switchUser(main, "13800000012"));
        assertTrue(feed(seen), feed(seen).contains("今天的工地照片"));
        // Because items are JSON text, this matches an IMAGES key followed by the opening quote of
        // a string value, i.e. the post carries an image reference.
        assertTrue(feed(seen), feed(seen).contains("\"IMAGES\":\""));
    }

    /** A note forwarded to the moments: the link-share screen posts a moment carrying the note's link. */
    @Test
    public void aNoteSharedAsALinkReachesTheColleaguesFeed() throws Exception {
        MainActivity main = logIn(AppHost.firstStart(), "13800000011");
        // The note is saved locally under a fixed ID so the forward screen, given that ID as
        // editorId, finds a note to share.
        com.melmeza.function.note.manager.NoteMgr.getInstance().saveNote(new com.melmeza.base.bean.Bean()
                .set("NOTE_ID", "note-link-1").set("NOTE_TITLE", "周会纪要"));
        // The forward screen is launched directly with the note's ID and the config string built
        // from the main screen, skipping whatever screen would normally open it.
        Activity forward = AppHost.launch(com.melmeza.cochat.user.activity.ForwardActivity.class,
                new Intent(main, com.melmeza.cochat.user.activity.ForwardActivity.class).putExtra("editorId", "note-link-1")
                        .putExtra(com.melmeza.cochat.user.activity.ForwardActivity.configStr,
                                com.melmeza.cochat.user.activity.ForwardActivity.getConfigStr(main)));
        // Tapping the colleagues' target opens the link-share screen, taken from the next started
        // screen.
        forward.findViewById(R.id.fellow_layout).performClick();
        Activity share = AppHost.next(forward, 5000);
        ((EditText) share.findViewById(R.id.share_msg)).setText("请大家看看");
        assertTrue(AppHost.tapText(share.getWindow().getDecorView(), share.getString(com.melmeza.base.R.string.button_send)));
        AppHost.run(3000);
        // Here the share screen finishes after posting by itself; no result is passed back to a
        // moments screen, unlike the photo path.
        assertTrue(share.isFinishing());

        MomentsActivity seen = openMoments(switchUser(main, "13800000012"));
        // The colleague's feed must hold the note's view link built from the note ID, plus the
        // text typed on the share screen.
        assertTrue(feed(seen), feed(seen).contains("viewNote.jsp?ID=note-link-1"));
        assertTrue(feed(seen), feed(seen).contains("请大家看看"));
    }

    @Test
    public void aCopiedLinkPostedWithAPlaceReachesTheColleaguesFeed() throws Exception {
        MainActivity main = logIn(AppHost.firstStart(), "13800000011");
        MomentsActivity moments = openMoments(main);
        ((android.content.ClipboardManager) moments.getSystemService(android.content.Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(android.content.ClipData.newPlainText("", "https://example.com/plan")); // the person copied a link
        // The clipboard is set before this tap because the publish-link item works from the copied
        // link, as the comment above says.
        MomentsShareActivity share = fromMenu(moments, com.melmeza.base.R.string.task_publish_link);
        AppHost.run(1500); // the link's preview
        // Tapping the location field starts the map screen for picking a place.
        share.findViewById(R.id.share_location).performClick();
        Activity map = AppHost.next(share, 5000);
        assertTrue(String.valueOf(map), map instanceof com.melmeza.cochat.gaodemap.activity.ChoosePositionActivity);
        // the map's answer (the device's map and location)
        map.getIntent().putExtra("latitude", 39.9087).putExtra("longitude", 116.3975).putExtra("address", "北京市东城区东长安街")
                .putExtra(com.melmeza.cochat.gaodemap.activity.GaoDeMapActivity.name, "天安门");
        // The map screen's own intent is loaded with coordinates, address and place name, then
        // passed to the share screen both as the request to match and as the answer.
        Shadows.shadowOf(share).receiveResult(map.getIntent(), Activity.RESULT_OK, map.getIntent());
        ((EditText) share.findViewById(R.id.share_msg)).setText("新方案");
        // send hands the result back to the moments screen, which posts the link with its text and
        // place.
        send(moments, share);
        moments.finish();

        MomentsActivity seen = openMoments(switchUser(main, "13800000012"));
        // The slash appears as backslash slash because the feed items are JSON text, which escapes
        // forward slashes; the address and typed text must show too.
        assertTrue(feed(seen), feed(seen).contains("example.com\\/plan") && feed(seen).contains("新方案")
                && feed(seen).contains("北京市东城区东长安街"));
    }

    /** The moments screen's "+" menu: the item of the given label opens the share screen. */
    private static MomentsShareActivity fromMenu(MomentsActivity moments, int label) {
        // The plus button opens a dialog; its item is tapped by label in the latest dialog, and
        // the share screen it starts is launched by hand.
        moments.findViewById(R.id.right_image).performClick();
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), moments.getString(label)));
        return AppHost.launch(MomentsShareActivity.class, Shadows.shadowOf(moments).getNextStartedActivity());
    }

    /** Sends the share; the moments screen gets it back and posts it. */
    private static void send(MomentsActivity moments, MomentsShareActivity share) {
        // Same steps as the end of postPhoto, but the result goes back to the moments screen
        // through AppHost.returnResult rather than receiveResult.
        assertTrue(AppHost.tapText(share.getWindow().getDecorView(), share.getString(com.melmeza.base.R.string.button_send)));
        AppHost.run(300);
        AppHost.returnResult(share, moments);
        AppHost.run(3000);
    }

    @Test
    public void anEmojiPickedInThePanelReachesTheColleaguesFeed() throws Exception {
        MainActivity main = logIn(AppHost.firstStart(), "13800000011");
        MomentsActivity moments = openMoments(main);
        // A plain text share is opened so the emoji panel is the only addition to the typed text.
        MomentsShareActivity share = fromMenu(moments, com.melmeza.base.R.string.task_publish_text);
        EditText text = (EditText) share.findViewById(R.id.share_msg);
        text.setText("收工");
        share.findViewById(R.id.bott).performClick(); // the emoji button over the keyboard
        AppHost.run(300);
        android.widget.GridView page = (android.widget.GridView) share.findViewById(R.id.gridview);
        // The panel must both be shown and have cells, otherwise the click below would hit
        // nothing.
        assertTrue(page.isShown() && page.getChildCount() > 0);
        page.performItemClick(page.getChildAt(0), 0, 0);
        // Picking cell 0 appends SmileUtils.emoji_00 after the typed text, so the field must equal
        // the text followed by that emoji string exactly.
        assertTrue(text.getText().toString(), text.getText().toString().equals("收工" + com.melmeza.base.utils.SmileUtils.emoji_00));
        send(moments, share);
        moments.finish();

        MomentsActivity seen = openMoments(switchUser(main, "13800000012"));
        // The colleague's feed must carry the same text and emoji string, showing it is posted
        // unchanged.
        assertTrue(feed(seen), feed(seen).contains("收工" + com.melmeza.base.utils.SmileUtils.emoji_00));
    }

    @Test
    public void aVideoFromTheCameraReachesTheColleaguesFeed() throws Exception {
        MainActivity main = logIn(AppHost.firstStart(), "13800000011");
        MomentsActivity moments = openMoments(main);
        // The clip holds 2048 zero bytes and is not a playable video; only the frame file is a
        // decodable image.
        File clip = new File(moments.getCacheDir(), "VID_moment.mp4");
        File frame = new File(moments.getCacheDir(), "VID_moment.png");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[2048]);
        }
        try (FileOutputStream out = new FileOutputStream(frame)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the camera's answer: a video and its first frame
        moments.onActivityResult(1111, Activity.RESULT_OK, new Intent().putExtra("FILETYPE", "VIDEO")
                .putExtra("VIDEO_PATH", clip.getAbsolutePath()).putExtra("THUMPATH", frame.getAbsolutePath()));
        Intent started = Shadows.shadowOf(moments).getNextStartedActivity();
        MomentsShareActivity share = AppHost.launch(MomentsShareActivity.class, started);
        ((EditText) share.findViewById(R.id.share_msg)).setText("现场视频");
        assertTrue(AppHost.tapText(share.getWindow().getDecorView(), share.getString(com.melmeza.base.R.string.button_send)));
        AppHost.run(300);
        Shadows.shadowOf(moments).receiveResult(started, Shadows.shadowOf(share).getResultCode(), Shadows.shadowOf(share).getResultIntent());
        // A longer pause than the photo path's, as two files go up before the post.
        AppHost.run(4000);
        moments.finish();

        MomentsActivity seen = openMoments(switchUser(main, "13800000012"));
        // (?s) lets .* span the newlines between items; \W+ skips the quote and colon after
        // VIDEO_ID, and at least eight lowercase hex digits must follow, e.g. "VIDEO_ID":"3fa4c2b1
        // matches.
        assertTrue(feed(seen), feed(seen).contains("现场视频") && feed(seen).contains("\"TYPE\":\"video\"")
                && feed(seen).matches("(?s).*VIDEO_ID\\W+[0-9a-f]{8}.*")); // the uploaded video's file
    }

    /**
     * Depth-first search for the first shown TextView whose text equals the given string; a view
     * that is not shown is neither matched nor searched, and null comes back when nothing matches,
     * so callers' getParent() then fails with a NullPointerException.
     */
    private static TextView shown(View view, String text) {
        // contentEquals compares against the CharSequence as is, so styled text with the same
        // characters still matches.
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        for (int i = 0; view.isShown() && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = shown(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A colleague's new post (a CC_OPEN_FEED event) puts a red dot on the moments tile of the workbench. */
    @Test
    public void aColleaguesNewPostPutsARedDotOnTheMomentsTile() throws Exception {
        // The colleague logs in and adds the moments tile; the cell is the label's parent, which
        // holds the red flag view.
        MainActivity main = logIn(AppHost.firstStart(), "13800000012");
        AppHost.addTile(main, "同事圈");
        View cell = (View) shown(main.getWindow().getDecorView(), "同事圈").getParent();
        assertFalse(cell.findViewById(R.id.item_work_app_redflag).isShown());
        // The author posts straight through the server, not through any screen, so only the event
        // can make the flag appear on the colleague's client.
        AppHost.serverCall(server, "13800000011", PASSWORD, "CC_COMM_MOMENT.addFeed", "{\"ID\":\"m-new\",\"CONTENT\":\"新的动态\",\"TYPE\":\"text\"}");
        AppHost.run(2500);
        // The cell is looked up again rather than reusing the earlier reference, in case the grid
        // rebuilt its cells after the event.
        cell = (View) shown(main.getWindow().getDecorView(), "同事圈").getParent();
        assertTrue(cell.findViewById(R.id.item_work_app_redflag).isShown());
    }

    @Test
    public void aPrivatePostStaysWithItsAuthor() throws Exception {
        MainActivity main = logIn(AppHost.firstStart(), "13800000011");
        MomentsActivity moments = openMoments(main);
        // privately is true, so row 1 of the public/private list is tapped.
        postPhoto(moments, "只给自己看", true);
        assertTrue(feed(moments), feed(moments).contains("只给自己看"));
        moments.finish();

        MomentsActivity other = openMoments(switchUser(main, "13800000012"));
        // The colleague's feed must not hold the private post.
        assertFalse(feed(other), feed(other).contains("只给自己看"));
    }

    /** The row the feed list (of moments or a work circle) shows for the post holding the text. */
    static View row(Activity moments, String text) {
        // Finds the first item whose string holds the text and builds a fresh row for it with a
        // null convertView; clicks on that row reach the listeners the adapter binds to that item.
        // No match fails with the whole feed as the message.
        ListView list = moments.findViewById(R.id.moments_feeds);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (String.valueOf(list.getAdapter().getItem(i)).contains(text)) {
                return list.getAdapter().getView(i, null, list);
            }
        }
        throw new AssertionError(feed(moments));
    }

    @Test
    public void aColleaguesLikeAndCommentShowToTheAuthor() throws Exception {
        MainActivity main = logIn(AppHost.firstStart(), "13800000011");
        MomentsActivity moments = openMoments(main);
        postPhoto(moments, "周末聚餐", false);
        moments.finish();

        main = switchUser(main, "13800000012");
        MomentsActivity other = openMoments(main);
        // The row's comment control opens the like and comment actions; the like button is then
        // looked up from the moments screen, not the row.
        row(other, "周末聚餐").findViewById(R.id.showMyCommentLayout).performClick();
        other.findViewById(R.id.ll_like).performClick();
        AppHost.run(1500);
        // The same control is tapped again before the comment input is used.
        row(other, "周末聚餐").findViewById(R.id.showMyCommentLayout).performClick();
        EditFrameView input = other.findViewById(R.id.myCommentInputLayout);
        input.getEditText().setText("看起来不错");
        input.findViewById(R.id.btn_send).performClick();
        AppHost.run(1500);
        // The feed must now hold the comment text and the commenting user's name.
        assertTrue(feed(other), feed(other).contains("看起来不错") && feed(other).contains("\"USER_NAME\":\"赵六\""));

        // the author opens the notifications from the feed's header and sees both
        main = switchUser(main, "13800000011");
        MomentsActivity mine = openMoments(main);
        ListView list = mine.findViewById(R.id.moments_feeds);
        // When headers exist the adapter counts them first, so position header count minus one is
        // the last header, the new-notifications entry.
        list.getAdapter().getView(list.getHeaderViewsCount() - 1, null, list).performClick(); // the new notifications
        Activity notices = AppHost.next(mine, 8000);
        assertTrue(String.valueOf(notices), notices instanceof MomentsMessageActivity);
        StringBuilder shown = new StringBuilder();
        Adapter adapter = ((ListView) notices.findViewById(R.id.feedMessage)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.append(adapter.getItem(i)).append('\n');
        }
        // The notices must include the like action and the comment text.
        assertTrue(shown.toString(), shown.toString().contains("\"ACTION\":\"like\"") && shown.toString().contains("看起来不错"));
        notices.finish();
        mine.finish();
        AppHost.run(500); // back on the workbench, the tile's badge is gone
        View cell = (View) shown(main.getWindow().getDecorView(), "同事圈").getParent();
        // Neither the unread badge nor the red flag may still show on the tile.
        assertFalse(cell.findViewById(R.id.item_work_app_unread).isShown() || cell.findViewById(R.id.item_work_app_redflag).isShown());
    }

    @Test
    public void theAuthorDeletesAPost() throws Exception {
        MomentsActivity moments = openMoments(logIn(AppHost.firstStart(), "13800000011"));
        postPhoto(moments, "发错了的照片", false);
        // The delete control on the built row asks for confirmation in a dialog, confirmed through
        // the latest dialog.
        row(moments, "发错了的照片").findViewById(R.id.feed_del).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm).performClick();
        AppHost.run(1500);
        assertFalse(feed(moments), feed(moments).contains("发错了的照片"));
        // Queried as the colleague through the server, so the post must be gone there and not only
        // from the author's list.
        String left = AppHost.serverCall(server, "13800000012", PASSWORD, "CC_COMM_MOMENT.getMoreFeeds", "{}");
        assertFalse(left, left.contains("发错了的照片"));
    }

    @Test
    public void aNewCoverPhotoIsSavedForColleagues() throws Exception {
        MomentsActivity moments = openMoments(logIn(AppHost.firstStart(), "13800000011"));
        // The cover tap opens a dialog whose change-cover entry starts the cover screen.
        moments.findViewById(R.id.moments_cover).performClick();
        assertTrue(AppHost.tapText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "更换相册封面"));
        BaseActivity cover = (BaseActivity) AppHost.next(moments, 8000);
        File photo = new File(cover.getCacheDir(), "cover.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // the crop screen's answer (the album and the crop screen are the device's)
        cover.onActivityResult(Crop.REQUEST_CROP, Activity.RESULT_OK,
                new Intent().putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo)));
        AppHost.run(2000);
        // The cover screen's result goes back to the moments screen, after which the hint_work
        // view must no longer show.
        AppHost.returnResult(cover, moments);
        assertFalse(moments.findViewById(R.id.hint_work).isShown());
        String seen = AppHost.serverCall(server, "13800000012", PASSWORD, "CC_COMM_MOMENT.getUserFeedsCover",
                "{\"USER_CODE\":\"" + author + "\"}");
        // The colleague asks the server for the author's cover; it must carry a non-empty
        // lowercase hex IMAGE value.
        assertTrue(seen, seen.matches("(?s).*\"IMAGE\":\"[0-9a-f]+\".*"));
    }

    /** The author's tag with the colleague in it, made on another client of the server; the author logs in and has it. */
    private static MainActivity logInWithATag() {
        // The tag is made on the server as the author with the colleague as its only added member;
        // every caller uses the same TAG_ID and name.
        AppHost.serverCall(server, "13800000011", PASSWORD, "CC_COMM_TAGS.editTag", "{\"TAG_ID\":\"tag-moments\",\"TAG_NAME\":\"项目组\","
                + "\"SERV_ID\":\"CC_ADDRESS_TAG\",\"IS_PUBLIC\":\"2\",\"ADD_MEMBERS\":\"" + colleague + "\"}");
        MainActivity main = logIn(AppHost.firstStart(), "13800000011");
        main.findViewById(R.id.btn_address_list).performClick(); // the tags screen fetches the author's tags
        AppHost.run(500);
        // The screen opened from the tag icon is finished at once; only its opening is needed.
        main.findViewById(R.id.tag_icon).performClick();
        AppHost.next(main, 3000).finish();
        return main;
    }

    @Test
    public void aPostForATagReachesItsMembersOnly() throws Exception {
        // A third user, outside the tag, is added for this test only.
        server.addUser("13800000013", PASSWORD, "钱七", "总部");
        MainActivity main = logInWithATag();
        MomentsActivity moments = openMoments(main);
        // 10 picks the first of the author's tags on the visibility screen.
        postPhoto(moments, "项目组内部通知", 10);
        moments.finish();

        main = switchUser(main, "13800000012");
        MomentsActivity member = openMoments(main);
        assertTrue(feed(member), feed(member).contains("项目组内部通知"));
        member.finish();
        MomentsActivity other = openMoments(switchUser(main, "13800000013"));
        // The user outside the tag must not see the post, while the member above does.
        assertFalse(feed(other), feed(other).contains("项目组内部通知"));
    }

    /** The author picks the tag, then changes their mind and makes the post private: the tag's member doesn't see it. */
    @Test
    public void aPostMadePrivateAfterPickingATagStaysWithItsAuthor() throws Exception {
        MainActivity main = logInWithATag();
        MomentsActivity moments = openMoments(main);
        // The tag is picked first and private second, so the later choice must win.
        postPhoto(moments, "改成私密的动态", 10, 1);
        assertTrue(feed(moments), feed(moments).contains("改成私密的动态"));
        moments.finish();

        MomentsActivity member = openMoments(switchUser(main, "13800000012"));
        assertFalse(feed(member), feed(member).contains("改成私密的动态"));
    }

    /**
     * Same as feed but for any list id on any screen; the strings are the adapter's items, one per
     * line.
     */
    private static String items(Activity screen, int list) {
        Adapter adapter = ((ListView) screen.findViewById(list)).getAdapter();
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.append(adapter.getItem(i)).append('\n');
        }
        return shown.toString();
    }

    @Test
    public void myPostsAColleaguesTimelineAndOnePostShowThePost() throws Exception {
        MainActivity main = logIn(AppHost.firstStart(), "13800000011");
        MomentsActivity moments = openMoments(main);
        postPhoto(moments, "春游合影", false);
        // The header avatar opens the author's own posts screen.
        moments.findViewById(R.id.moment_header_userImg).performClick();
        Activity mine = AppHost.next(moments, 8000);
        assertTrue(String.valueOf(mine), mine instanceof MomentsMeShareActivity);
        AppHost.run(2000);
        assertTrue(items(mine, R.id.momentsMe_feeds), items(mine, R.id.momentsMe_feeds).contains("春游合影"));
        mine.finish();
        moments.finish();

        MainActivity second = switchUser(main, "13800000012");
        MomentsActivity other = openMoments(second);
        row(other, "春游合影").findViewById(R.id.headerImg).performClick();
        Activity timeline = AppHost.next(other, 8000);
        // The class must be MomentsMeActivity itself; instanceof would also pass any subclass.
        assertTrue(String.valueOf(timeline), timeline.getClass() == MomentsMeActivity.class);
        AppHost.run(2000);
        ListView list = timeline.findViewById(R.id.momentsMe_feeds);
        assertTrue(items(timeline, R.id.momentsMe_feeds), items(timeline, R.id.momentsMe_feeds).contains("春游合影"));
        // The assertion above found the text in an item of the same adapter, so this scan stops at
        // that item.
        int at = 0;
        while (!String.valueOf(list.getAdapter().getItem(at)).contains("春游合影")) {
            at++;
        }
        // The normal-mode area of that row opens the single post screen.
        list.getAdapter().getView(at, null, list).findViewById(R.id.normalMode).performClick();
        Activity post = AppHost.next(timeline, 8000);
        assertTrue(String.valueOf(post), post instanceof MomentsDetailActivity);
        AppHost.run(2000);
        EditFrameView input = post.findViewById(R.id.myCommentInputLayout);
        input.getEditText().setText("拍得真好");
        input.findViewById(R.id.btn_send).performClick();
        AppHost.run(1500);
        // Queried as the author through the server, so the comment must be stored there.
        String feeds = AppHost.serverCall(server, "13800000011", PASSWORD, "CC_COMM_MOMENT.getMoreFeeds", "{}");
        assertTrue(feeds, feeds.contains("拍得真好"));

        // the comment reached the author as a CC_COMM_FEEDS_PM event: the feed's header opens it among the notifications
        MomentsActivity again = openMoments(switchUser(second, "13800000011"));
        ListView feedList = again.findViewById(R.id.moments_feeds);
        feedList.getAdapter().getView(feedList.getHeaderViewsCount() - 1, null, feedList).performClick();
        Activity notices = AppHost.next(again, 8000);
        assertTrue(String.valueOf(notices), notices instanceof MomentsMessageActivity);
        assertTrue(items(notices, R.id.feedMessage), items(notices, R.id.feedMessage).contains("拍得真好"));
    }

    @Test
    public void aColleagueOnTheBlacklistNoLongerSeesThePosts() throws Exception {
        // A fourth user becomes the author's friend through apply and accept on the server; the
        // apply response serves as the assertion message below.
        String friend = server.addUser("13800000014", PASSWORD, "孙九", "总部");
        String hidden = AppHost.serverCall(server, "13800000011", PASSWORD, "CC_USER_FRIENDS.apply", "{\"FRIEND_USER_CODE\":\""
                + friend + "\"}"); // friends, made on their phones
        AppHost.serverCall(server, "13800000014", PASSWORD, "CC_USER_FRIENDS.accept", "{\"applyUser\":\"" + author + "\"}");
        MainActivity main = logIn(AppHost.firstStart(), "13800000011");
        MomentsActivity moments = openMoments(main);
        File photo = new File(moments.getCacheDir(), "IMG_black.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The photo result and share screen are set up inline, since the visibility steps here
        // (the blacklist) are not ones postPhoto offers.
        moments.onActivityResult(1111, Activity.RESULT_OK, new Intent().putExtra("FILETYPE", "IMAGE").putExtra("IMAGE_PATH", photo.getAbsolutePath()));
        MomentsShareActivity share = AppHost.launch(MomentsShareActivity.class, Shadows.shadowOf(moments).getNextStartedActivity());
        share.findViewById(R.id.visibleMode).performClick();
        Activity visitor = AppHost.launch(MomentsShareVisitorActivity.class, Shadows.shadowOf(share).getNextStartedActivity());
        // The blacklist entry is tapped by its label and opens the picker-backed list screen.
        assertTrue(hidden, AppHost.tapText(visitor.getWindow().getDecorView(), visitor.getString(R.string.ui8_to_blacklist)));
        Activity black = AppHost.next(visitor, 8000);
        AppHost.run(1000);
        // the colleague picker's answer
        ((BaseActivity) black).onActivityResult(1, Activity.RESULT_OK, new Intent().putStringArrayListExtra("ids",
                new java.util.ArrayList<>(java.util.Collections.singletonList(friend))));
        // Complete saves the list and must finish the screen.
        assertTrue(AppHost.tapText(black.getWindow().getDecorView(), black.getString(com.melmeza.base.R.string.Complete)));
        AppHost.run(1500);
        assertTrue(black.isFinishing());
        assertTrue(AppHost.tapText(visitor.getWindow().getDecorView(), visitor.getString(R.string.ui8_to_blacklist)));
        Activity again = AppHost.next(visitor, 8000); // the saved list shows when it is opened again
        AppHost.run(1000);
        // The reopened screen must show exactly three child views in userList, the count this test
        // expects once one user is saved.
        assertTrue(((ViewGroup) again.findViewById(R.id.userList)).getChildCount() == 3);
        // These screens are closed before postPhoto, which starts its own share screen from the
        // moments screen.
        again.finish();
        visitor.finish();
        share.finish();
        // The post itself is public; only the saved blacklist keeps it from the friend.
        postPhoto(moments, "拉黑之后的动态", false);
        moments.finish();

        MomentsActivity other = openMoments(switchUser(main, "13800000014"));
        assertFalse(feed(other), feed(other).contains("拉黑之后的动态"));
    }

    /** A share group made on the groups screen is edited from its new row: the save names the group it changes. */
    @Test
    public void aNewShareGroupIsEditedFromItsRow() throws Exception {
        MainActivity main = logIn(AppHost.firstStart(), "13800000011");
        // The share-groups screen is launched directly from the main screen.
        Activity groups = AppHost.launch(MomentsShareGroupActivity.class, new Intent(main, MomentsShareGroupActivity.class));
        AppHost.run(1000);
        ((ListView) groups.findViewById(R.id.groupList)).performItemClick(null, 0, 0); // the footer: a new group
        BaseActivity edit = (BaseActivity) AppHost.next(groups, 5000);
        ((EditText) edit.findViewById(R.id.groupName)).setText("施工组");
        // the colleague picker's answer
        edit.onActivityResult(MomentsShareGroupEditActivity.RESULT_CODE_GROUP_ADDUSER, Activity.RESULT_OK, new Intent()
                .putStringArrayListExtra("ids", new java.util.ArrayList<>(java.util.Collections.singletonList(colleague)))
                .putStringArrayListExtra("names", new java.util.ArrayList<>(java.util.Collections.singletonList("赵六"))));
        // Save must finish the edit screen, checked just after.
        assertTrue(AppHost.tapText(edit.getWindow().getDecorView(), edit.getString(com.melmeza.base.R.string.save)));
        AppHost.run(1500);
        assertTrue(edit.isFinishing());
        // The edit screen's result goes back to the groups screen so it can show the new row.
        AppHost.returnResult(edit, groups);
        AppHost.run(500);
        // Takes the _PK_ of a record named as the new group; with several matches the last wins,
        // and with none the string stays empty.
        String created = "";
        for (java.util.Map<String, Object> group : server.records("CC_COMM_MOMENT")) {
            created = "施工组".equals(group.get("GROUP_NAME")) ? String.valueOf(group.get("_PK_")) : created;
        }

        // The new row is tapped by its name to open the same group for editing.
        assertTrue(AppHost.tapText(groups.getWindow().getDecorView(), "施工组"));
        BaseActivity again = (BaseActivity) AppHost.next(groups, 5000);
        ((EditText) again.findViewById(R.id.groupName)).setText("施工二组");
        assertTrue(AppHost.tapText(again.getWindow().getDecorView(), again.getString(com.melmeza.base.R.string.save)));
        AppHost.run(1500);
        String saved = String.valueOf(server.records("CC_COMM_MOMENT"));
        // The pattern needs GROUP_ID= then the created key then a comma or closing brace, so a
        // longer ID sharing the prefix fails: with created 17, GROUP_ID=17, matches but
        // GROUP_ID=170, does not.
        assertTrue(saved, saved.matches("(?s).*GROUP_ID=" + created + "[,}].*") && saved.contains("施工二组"));
    }

    @Test
    public void theAuthorsReplyToACommentReachesTheCommenter() throws Exception {
        MainActivity main = logIn(AppHost.firstStart(), "13800000011");
        MomentsActivity moments = openMoments(main);
        postPhoto(moments, "新办公室", false);
        moments.finish();
        main = switchUser(main, "13800000012");
        MomentsActivity other = openMoments(main);
        row(other, "新办公室").findViewById(R.id.showMyCommentLayout).performClick();
        // The comment action opens the input; this time no like is given first.
        other.findViewById(R.id.ll_comment).performClick();
        EditFrameView input = other.findViewById(R.id.myCommentInputLayout);
        input.getEditText().setText("在几楼");
        input.findViewById(R.id.btn_send).performClick();
        AppHost.run(1500);
        other.finish();

        // the author taps the colleague's comment under the post and answers it
        main = switchUser(main, "13800000011");
        MomentsActivity mine = openMoments(main);
        // The first child of the row's comment container is the colleague's comment.
        TextView comment = (TextView) ((ViewGroup) row(mine, "新办公室").findViewById(R.id.comment_container)).getChildAt(0);
        android.text.Spanned text = (android.text.Spanned) comment.getText();
        // Clicking the ClickableSpan over the comment's last character starts a reply to that
        // comment.
        text.getSpans(text.length() - 1, text.length(), android.text.style.ClickableSpan.class)[0].onClick(comment);
        input = mine.findViewById(R.id.myCommentInputLayout);
        // The hint must name the commenter as the reply target.
        assertTrue(text + feed(mine), String.valueOf(input.getEditText().getHint()).equals("回复赵六:"));
        input.getEditText().setText("十二楼");
        input.findViewById(R.id.btn_send).performClick();
        AppHost.run(1500);
        mine.finish();
        // Queried as the commenter through the server, so the reply must be stored there.
        String feeds = AppHost.serverCall(server, "13800000012", PASSWORD, "CC_COMM_MOMENT.getMoreFeeds", "{}");
        assertTrue(feeds, feeds.contains("十二楼"));

        MomentsActivity again = openMoments(switchUser(main, "13800000012"));
        ListView feedList = again.findViewById(R.id.moments_feeds);
        // The commenter opens the notifications the same way, from the last header.
        feedList.getAdapter().getView(feedList.getHeaderViewsCount() - 1, null, feedList).performClick();
        Activity notices = AppHost.next(again, 8000);
        assertTrue(feeds + notices, notices instanceof MomentsMessageActivity);
        assertTrue(items(notices, R.id.feedMessage), items(notices, R.id.feedMessage).contains("十二楼"));
    }
}
