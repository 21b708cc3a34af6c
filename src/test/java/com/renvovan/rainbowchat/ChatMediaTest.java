/*
 * Robolectric tests that drive the friend chat screen between two users from the Store: A uses the
 * app, and B is an ImPeer IM connection that reads A's messages and sends its own. Each test has A
 * send media (picture, voice, chunked file, short video). It checks what B receives and what the
 * in-process REST server from Servers.rest() holds. Then B uploads and sends media back, and the
 * test checks that the app fetches it and opens or plays it. setUp must run first, because it
 * fills the shared players list and the users. The private helpers open the chat, tap "+" panel
 * functions, answer pending picker results and poll B's frames.
 */
package com.renvovan.rainbowchat;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.renvovan.rainbowchat.TestSupport.ImPeer;
import com.renvovan.rainbowchat.im.dto.MsgBody4Friend;
import com.renvovan.rainbowchat.im.dto.MsgBodyRoot;
import com.renvovan.rainbowchat.logic.chat_friend.FriendChattingActivity;
import com.renvovan.rainbowchat.logic.chat_root.model.FileMeta;
import com.renvovan.rainbowchat.logic.chat_root.sendfile.BigFileViewerActivity;
import com.renvovan.rainbowchat.logic.chat_root.sendfile.ReceivedFileHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.PreviewAndSendActivity;
import com.renvovan.rainbowchat.logic.chat_root.sendimg.SendImageHelper;
import com.renvovan.rainbowchat.logic.chat_root.sendshortvideo.ShortVideoRecordActivity;
import com.renvovan.rainbowchat.logic.chat_root.sendvoice.SendVoiceHelper;
import com.renvovan.rainbowchat.network.http.HttpFileUploadHelper;
import com.renvovan.rainbowchat.network.http.bigfile.BigFileUploadTask;
import com.renvovan.rainbowchat.utils.IntentFactory;
import com.selsatec.android.shortvideo.ShortVideoPlayerActivity;
import com.selsatec.android.widget.ImageViewActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import standin.server.RestServer;
import standin.server.Servers;
import standin.server.Store;

import static com.renvovan.rainbowchat.TestSupport.app;
import static com.renvovan.rainbowchat.TestSupport.click;
import static com.renvovan.rainbowchat.TestSupport.clickDialog;
import static com.renvovan.rainbowchat.TestSupport.friends;
import static com.renvovan.rainbowchat.TestSupport.logIn;
import static com.renvovan.rainbowchat.TestSupport.opened;
import static com.renvovan.rainbowchat.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChatMediaTest extends TestSupport.AppTest {
	/**
	 * Shared singleton; the tests lock on it whenever they read or change the server's file maps.
	 */
	private final Store store = Store.get();
	private Store.User a;
	private Store.User b;
	/**
	 * Filled from the MediaPlayer create listener while waitFor streams over it; a copy-on-write
	 * list lets that iteration run while players are added without a
	 * ConcurrentModificationException.
	 */
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() {
		// Index 0 is A and index 1 is B; the helpers and message bodies below rely on that order.
		Store.User[] users = friends("Alice", "Bob");
		a = users[0];
		b = users[1];
		// Granted up front so the camera and recording paths run without a runtime permission
		// request.
		shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
		// Every data source reports a one-hour duration (3,600,000 ms) and no preparation delay,
		// so a started playback cannot finish by itself during a test.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3_600_000, 0));
		// Keeps each shadow so the voice test can find the player that reached STARTED on the
		// fetched file.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@Test
	public void aPickedPictureIsPreviewedSentWithItsThumbnailAndAReceivedOneOpensFull() throws Exception {
		// B connects with a token issued by the store; try-with-resources closes the connection
		// even when an assertion fails.
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			FriendChattingActivity chat = openChat();
			sendPicture(chat, jpeg("pick.jpg", 640, 480));

			// Waits for B's first type-1 message; its content is the file name the server stores
			// the picture under.
			MsgBodyRoot got = next(peer, 1);
			assertNotNull("B got no picture", got);
			// The server keys message files as "image/<name>", and the thumbnail as
			// "image/th_<name>".
			assertNotNull(file("image/" + got.getM()));
			assertNotNull("no thumbnail made", file("image/th_" + got.getM()));

			File theirs = jpeg("theirs.jpg", 800, 600);
			// Uploaded as B with no extra fields, so the app has a file to fetch when B's message
			// arrives.
			upload(theirs, "theirs.jpg", Const.MSG$IMG_UPLOAD_CONTROLLER_URL_ROOT, null);
			peer.send(a.user_uid, 3, body(1, "theirs.jpg"));
			ListView list = chat.findViewById(R.id.chatting_list_view_listView);
			// Two rows: A's own picture plus the one B just sent.
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
			// The thumbnail fetch is seen only as a recorded download URL that carries
			// file_name=th_theirs.jpg.
			assertTrue("the thumbnail was not fetched", waitFor(() -> downloaded("file_name=th_theirs.jpg")));

			assertTrue(row(list, 1).findViewById(R.id.mv_chatcontent_main_layout).performClick());
			opened(ImageViewActivity.class);
			File saved = new File(SendImageHelper.getSendPicSavedDirHasSlash(app()) + "theirs.jpg");
			// The full download counts as done only once the saved copy has the source's byte
			// length.
			assertTrue("the full picture was not fetched", waitFor(() -> saved.length() == theirs.length()));
		}
	}

	@Test
	public void aPictureOrGifThatCannotTakeItsHashNameIsNotSent() throws Exception {
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			FriendChattingActivity chat = openChat();
			File pick = jpeg("again.jpg", 320, 240);
			// Read before sending so the later check can prove the send left the picked file
			// untouched.
			byte[] picked = Files.readAllBytes(pick.toPath());
			sendPicture(chat, pick);
			MsgBodyRoot got = next(peer, 1);
			assertNotNull("B got no picture", got);
			assertArrayEquals("the picked picture changed", picked, Files.readAllBytes(pick.toPath()));
			File gif = new File(app().getCacheDir(), "anim.gif");
			ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "gif", gif);
			// Blocks both the name the first send used and the md5-based name a GIF would take:
			// each path is deleted and recreated as a directory with a child, so no file can be
			// written there.
			for (String name : new String[]{got.getM(), md5(gif) + ".gif"}) {
				File taken = new File(SendImageHelper.getSendPicSavedDirHasSlash(app()) + name);
				taken.delete();
				assertTrue(new File(taken, "in the way").mkdirs());
			}
			ListView list = chat.findViewById(R.id.chatting_list_view_listView);
			for (File f : new File[]{pick, gif}) {
				sendPicture(chat, f);
				TestSupport.settle();
				// The list still holds only the first picture, so neither blocked send added a
				// row, and the latest toast is the compress-failed text.
				assertEquals(f.getName(), 1, list.getAdapter().getCount());
				assertEquals(app().getString(R.string.chat_sendpic_preview_and_send_compressfailed), ShadowToast.getTextOfLatestToast());
			}
		}
	}

	@Test
	public void messagesWhoseContentOrTypeItCannotReadStillShowAndTapSafely() throws Exception {
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			FriendChattingActivity chat = openChat();
			// Content that is not file metadata under types 5 and 6, empty content under type 9,
			// and plain text under type 10.
			peer.send(a.user_uid, 3, body(5, "no file"));
			peer.send(a.user_uid, 3, body(6, "no video"));
			peer.send(a.user_uid, 3, body(9, ""));
			peer.send(a.user_uid, 3, body(10, "from a newer app"));
			ListView list = chat.findViewById(R.id.chatting_list_view_listView);
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 4));
			// Fresh views from the adapter; performClick returns true only when a click listener
			// is attached, so each row must handle a tap without throwing.
			for (int i = 0; i < 4; i++)
				assertTrue(list.getAdapter().getView(i, null, list).findViewById(R.id.mv_chatcontent_main_layout).performClick());
			// The row of type 10 still shows its raw content as text.
			assertEquals("from a newer app", String.valueOf(((TextView) list.getAdapter().getView(3, null, list).findViewById(R.id.mv_chatcontent)).getText()));
		}
	}

	@Test
	public void aPhotoTakenWithTheCameraOpensItsPreview() throws Exception {
		FriendChattingActivity chat = openChat();
		plus(chat, R.string.user_info_take_photo);
		ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The app names where the camera should write, and the test puts the photo in the cache
		// dir under that Uri's last path segment before answering OK with no data.
		Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.copy(jpeg("photo.jpg", 320, 240).toPath(), new File(app().getCacheDir(), output.getLastPathSegment()).toPath());
		shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, null);
		opened(PreviewAndSendActivity.class);
	}

	@Test
	public void aRecordedVoiceIsUploadedSentAndAReceivedOnePlays() throws Exception {
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			FriendChattingActivity chat = openChat();
			// Opens the record dialog; the first click on its button starts recording, two settles
			// let time pass, and the second click stops and sends.
			click(chat, R.id.chatting_list_view_voiceRecordBtn);
			TestSupport.settle();
			View dialog = ShadowDialog.getLatestDialog().findViewById(R.id.send_voice_recordBtn);
			assertTrue(dialog.performClick());
			TestSupport.settle();
			TestSupport.settle();
			assertTrue(dialog.performClick());

			MsgBodyRoot got = next(peer, 2);
			assertNotNull("B got no voice", got);
			// The duration is read back from the voice file name, so a recording shorter than one
			// unit would fail here.
			assertTrue(got.getM(), SendVoiceHelper.getDurationFromVoiceFileName(got.getM()) >= 1);
			assertNotNull("the voice was not uploaded", file("voice/" + got.getM()));

			// Named in the same duration-prefixed form the app's own voice names take, and starts
			// with the AMR header bytes.
			File theirs = new File(app().getCacheDir(), "2000_theirs.amr");
			Files.write(theirs.toPath(), "#!AMR\n theirs".getBytes());
			upload(theirs, theirs.getName(), Const.VOICE$MSG_UPLOAD_CONTROLLER_URL_ROOT, null);
			peer.send(a.user_uid, 3, body(2, theirs.getName()));
			ListView list = chat.findViewById(R.id.chatting_list_view_listView);
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));

			assertTrue(row(list, 1).findViewById(R.id.mv_chatcontent_main_layout).performClick());
			File saved = new File(SendVoiceHelper.getSendVoiceSavedDirHasSlash(app()) + theirs.getName());
			assertTrue("the voice was not fetched", waitFor(() -> saved.length() == theirs.length()));
			// Playback is proven by a shadow player in STARTED state whose data source is the
			// saved file's path.
			assertTrue("not playing", waitFor(() -> players.stream().anyMatch(p -> p.getState() == ShadowMediaPlayer.State.STARTED
					&& DataSource.toDataSource(saved.getAbsolutePath()).equals(p.getDataSource()))));
			// While playing, the row shows the animated icon; a second tap must stop it and bring
			// back the normal icon.
			assertEquals(R.drawable.chatting_voice_playing_anim_l, playIcon(list, 1));
			assertTrue(row(list, 1).findViewById(R.id.mv_chatcontent_main_layout).performClick());
			assertTrue("not stopped", waitFor(() -> playIcon(list, 1) == R.drawable.chatting_voice_normal_l));
		}
	}

	@Test
	public void aChosenFileIsUploadedInChunksSentAndTheReceiverDownloadsAndOpensIt() throws Exception {
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			FriendChattingActivity chat = openChat();
			File doc = bytes("report.pdf", BigFileUploadTask.CHUNK_SIZE * 2 + 1000, 1);
			plus(chat, R.string.general_bigfile_desc);
			answer(chat, Intent.ACTION_GET_CONTENT, new Intent().setData(Uri.fromFile(doc)));

			MsgBodyRoot got = next(peer, 5);
			assertNotNull("B got no file", got);
			FileMeta meta = FileMeta.fromJSON(got.getM());
			assertEquals("report.pdf", meta.getFileName());
			assertEquals(md5(doc), meta.getFileMd5());
			assertEquals(doc.length(), meta.getFileLength());
			assertEquals(3, Servers.rest().bigFiles.get(meta.getFileMd5()).chunks);
			// The server's reassembled chunks must equal the original bytes in order.
			assertArrayEquals(Files.readAllBytes(doc.toPath()), Servers.rest().bigFiles.get(meta.getFileMd5()).data());

			// B announces the same file back to A, with the md5 and length of A's upload, so the
			// server already has the bytes to download.
			peer.send(a.user_uid, 3, body(5, new Gson().toJson(new FileMeta("report.pdf", meta.getFileMd5(), meta.getFileLength(), null))));
			ListView list = chat.findViewById(R.id.chatting_list_view_listView);
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
			assertTrue(row(list, 1).findViewById(R.id.mv_chatcontent_main_layout).performClick());
			BigFileViewerActivity viewer = opened(BigFileViewerActivity.class);
			click(viewer, R.id.bigfile_viewer_actionBtn);
			File received = new File(ReceivedFileHelper.getReceivedFileSavedDirHasSlash() + "report.pdf");
			assertTrue("not downloaded", waitFor(() -> received.length() == doc.length()));
			assertArrayEquals(Files.readAllBytes(doc.toPath()), Files.readAllBytes(received.toPath()));
			// After the download, the viewer's button text changes to "open"; the second click
			// then starts an ACTION_VIEW intent with the PDF MIME type.
			assertTrue(waitFor(() -> app().getString(R.string.chat_media_bigfile_open).equals(TestSupport.text(viewer, R.id.bigfile_viewer_actionBtn))));
			click(viewer, R.id.bigfile_viewer_actionBtn);
			Intent open = shadowOf(viewer).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertEquals("application/pdf", open.getType());
		}
	}

	@Test
	public void anUploadResumesAfterTheChunksTheServerHoldsAndADownloadAfterTheBytesHere() throws Exception {
		// 2 × CHUNK_SIZE + 10 bytes make three chunks, the last one 10 bytes long.
		File doc = bytes("notes.bin", BigFileUploadTask.CHUNK_SIZE * 2 + 10, 2);
		byte[] all = Files.readAllBytes(doc.toPath());
		String md5 = md5(doc);
		// Chunk 1 is pre-seeded with all-7 filler instead of the real bytes, so re-sending it
		// would show up as real data in the first CHUNK_SIZE bytes.
		byte[] marker = new byte[BigFileUploadTask.CHUNK_SIZE];
		Arrays.fill(marker, (byte) 7);
		// The server map is changed under the store lock, the same lock file() uses to read.
		synchronized (store) {
			RestServer.BigFile held = new RestServer.BigFile();
			held.chunks = 3;
			held.parts.put(1, marker);
			// Chunk 2 holds the real bytes; chunk 3 is absent, so the upload must still supply it.
			held.parts.put(2, Arrays.copyOfRange(all, BigFileUploadTask.CHUNK_SIZE, 2 * BigFileUploadTask.CHUNK_SIZE));
			Servers.rest().bigFiles.put(md5, held);
		}
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			FriendChattingActivity chat = openChat();
			plus(chat, R.string.general_bigfile_desc);
			answer(chat, Intent.ACTION_GET_CONTENT, new Intent().setData(Uri.fromFile(doc)));
			assertNotNull("B got no file", next(peer, 5));
		}
		byte[] onServer = Servers.rest().bigFiles.get(md5).data();
		// Unchanged filler proves the upload skipped chunk 1; the rest must match the file from
		// offset CHUNK_SIZE onward.
		assertArrayEquals("chunk 1 was sent again", marker, Arrays.copyOf(onServer, marker.length));
		assertArrayEquals(Arrays.copyOfRange(all, marker.length, all.length), Arrays.copyOfRange(onServer, marker.length, onServer.length));

		File partial = new File(ReceivedFileHelper.getReceivedFileSavedDirHasSlash() + "notes.bin");
		partial.getParentFile().mkdirs();
		// A 100-byte all-9 partial file stands in for bytes already downloaded, and the server
		// never held that content.
		byte[] here = new byte[100];
		Arrays.fill(here, (byte) 9);
		Files.write(partial.toPath(), here);
		// The viewer is told the full length (2 × CHUNK_SIZE + 10); the last argument is true.
		BigFileViewerActivity viewer = Robolectric.buildActivity(BigFileViewerActivity.class, IntentFactory.createBigFileViewerIntent(app()
				, "notes.bin", partial.getParent(), md5, onServer.length, true)).setup().get();
		// A partial local file makes the button read "continue".
		assertEquals(app().getString(R.string.chat_media_bigfile_continue), TestSupport.text(viewer, R.id.bigfile_viewer_actionBtn));
		click(viewer, R.id.bigfile_viewer_actionBtn);
		assertTrue("not downloaded", waitFor(() -> partial.length() == onServer.length));
		byte[] got = Files.readAllBytes(partial.toPath());
		// The first 100 bytes are still all 9s, so the download resumed at offset 100 rather than
		// starting over; the tail must equal the server's bytes from 100 onward.
		assertArrayEquals("the bytes here were fetched again", here, Arrays.copyOf(got, here.length));
		assertArrayEquals(Arrays.copyOfRange(onServer, here.length, onServer.length), Arrays.copyOfRange(got, here.length, got.length));
	}

	@Test
	public void aRecordedShortVideoIsUploadedWithItsThumbnailSentAndAReceivedOnePlays() throws Exception {
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			FriendChattingActivity chat = openChat();
			plus(chat, R.string.general_shortvideo_desc);
			ShadowActivity.IntentForResult record = shadowOf(chat).getNextStartedActivityForResult();
			// The recorder is built from the intent the chat started for a result, and passResult
			// later hands its result back to the chat.
			ShortVideoRecordActivity recorder = Robolectric.buildActivity(ShortVideoRecordActivity.class, record.intent).setup().get();
			click(recorder, R.id.short_video_record_recordBtn);
			TestSupport.settle();
			TestSupport.settle();
			click(recorder, R.id.short_video_record_recordBtn);
			TestSupport.passResult(recorder, record.intent, chat);
			// The recorder's result gives the recorded file's path and its duration.
			File video = new File(shadowOf(recorder).getResultIntent().getStringExtra(ShortVideoRecordActivity.RESULT_PATH));
			long duration = shadowOf(recorder).getResultIntent().getLongExtra(ShortVideoRecordActivity.RESULT_DURATION, 0);
			String md5 = md5(video);
			// Registers a frame at <parent>/<duration>_<md5>.mp4, so a thumbnail taken from the
			// file under that name gets a 64×48 bitmap.
			ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(video.getParent() + "/" + duration + "_" + md5 + ".mp4"), 0,
					Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
			// Confirms the send dialog.
			clickDialog(DialogInterface.BUTTON_POSITIVE);

			MsgBodyRoot got = next(peer, 6);
			assertNotNull("B got no video", got);
			FileMeta meta = FileMeta.fromJSON(got.getM());
			assertEquals(md5, meta.getFileMd5());
			// The video went up through the big-file chunk upload, and every chunk arrived.
			assertTrue(Servers.rest().bigFiles.get(md5).complete());
			assertTrue("no thumbnail uploaded", waitFor(() -> Servers.rest().shortVideoThumbs.containsKey(md5)));

			File theirs = bytes("clip.mp4", 3000, 3);
			String theirMd5 = md5(theirs);
			Map<String, String> chunk = new HashMap<>();
			chunk.put("file_md5", theirMd5);
			chunk.put("chunk", "1");
			chunk.put("chunks", "1");
			// B's 3000-byte clip is sent as one chunk (chunk 1 of 1), named with a 2000 prefix and
			// its md5, along with a thumbnail named <md5>.jpg.
			upload(theirs, "2000_" + theirMd5 + ".mp4", Const.SHORTVIDEO_UPLOADER_CONTROLLER_URL_ROOT, chunk);
			upload(jpeg("th.jpg", 64, 48), theirMd5 + ".jpg", Const.SHORTVIDEO_THUMB_UPLOADER_CONTROLLER_URL_ROOT, null);
			peer.send(a.user_uid, 3, body(6, new Gson().toJson(new FileMeta("2000_" + theirMd5 + ".mp4", theirMd5, theirs.length(), null))));
			ListView list = chat.findViewById(R.id.chatting_list_view_listView);
			assertTrue(waitFor(() -> list.getAdapter().getCount() == 2));
			// The thumbnail fetch is seen in the download log by its endpoint and its file_md5
			// query value.
			assertTrue("the thumbnail was not fetched", waitFor(() -> downloaded("ShortVideoThumbDownloader?") && downloaded("file_md5=" + theirMd5)));

			assertTrue(row(list, 1).findViewById(R.id.mv_chatcontent_main_layout).performClick());
			ShortVideoPlayerActivity player = opened(ShortVideoPlayerActivity.class);
			View playIcon = player.findViewById(R.id.common_short_video_player_ac_continuePlayImageView);
			// The continue-play overlay hides once playback runs.
			assertTrue("not playing", waitFor(() -> playIcon.getVisibility() == View.GONE));
		}
	}

	/** In landscape the view is wider than high: a video fills it as far as its shape allows. */
	@Test
	@Config(qualifiers = "land")
	public void inLandscapeAWideVideoFillsTheWidthOfTheView() throws Exception {
		// This listener replaces the one from setUp, so the one-element array captures the
		// activity's player.
		MediaPlayer[] mp = new MediaPlayer[1];
		ShadowMediaPlayer.setCreateListener((player, shadow) -> mp[0] = player);
		File clip = bytes("wide.mp4", 3000, 5);
		ShortVideoPlayerActivity player = Robolectric.buildActivity(ShortVideoPlayerActivity.class,
				com.selsatec.android.IntentFactory.createShortVideoPlayerActivityIntent_fromFile(app(), clip.getPath())).setup().get();
		SurfaceView sv = player.findViewById(R.id.common_short_video_player_ac_videoView);
		int w = sv.getWidth();
		int h = sv.getHeight();
		assertTrue(w > h);
		// Sets the shadow's stored frame size so the player reports 640×360 once asked.
		ReflectionHelpers.setField(shadowOf(mp[0]), "videoWidth", 640);
		ReflectionHelpers.setField(shadowOf(mp[0]), "videoHeight", 360);
		// The size the device reports once it knows the video's frames.
		ReflectionHelpers.<MediaPlayer.OnVideoSizeChangedListener>getField(mp[0], "mOnVideoSizeChangedListener").onVideoSizeChanged(mp[0], 640, 360);
		ViewGroup.LayoutParams fit = sv.getLayoutParams();
		// The fit must match the view in one dimension within 1 px and exceed neither. For
		// example, a 640×360 video in an 800×480 view scales by min(800/640, 480/360) = 1.25 to
		// 800×450.
		assertTrue("fitted to " + fit.width + "x" + fit.height + " in " + w + "x" + h,
				(Math.abs(fit.width - w) <= 1 || Math.abs(fit.height - h) <= 1) && fit.width <= w + 1 && fit.height <= h + 1);
	}

	@Test
	public void aVideoTheCameraAnswersIsCopiedCompressedAndSent() throws Exception {
		try (ImPeer peer = new ImPeer(b.user_uid, store.issueToken(b.user_uid))) {
			FriendChattingActivity chat = openChat();
			// A 5000-byte clip that the camera answers as a content Uri rather than as a written
			// output file.
			File clip = bytes("camera.mp4", 5000, 4);
			String md5 = md5(clip);
			Uri uri = Uri.fromFile(clip);
			ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), uri), MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
			// The frame sits at the app's Movies dir path "3000_<md5>.mp4", where the copy lands,
			// so the thumbnail has a bitmap.
			ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(app().getExternalFilesDir(Environment.DIRECTORY_MOVIES) + "/3000_" + md5 + ".mp4"), 0,
					Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888));
			plus(chat, R.string.user_info_take_photo);
			ShadowActivity.IntentForResult camera = shadowOf(chat).getNextStartedActivityForResult();
			// The camera result carries data with the video Uri.
			shadowOf(chat).receiveResult(camera.intent, Activity.RESULT_OK, new Intent().setData(uri));
			clickDialog(DialogInterface.BUTTON_POSITIVE);

			MsgBodyRoot got = next(peer, 6);
			assertNotNull("B got no video", got);
			assertEquals("3000_" + md5 + ".mp4", FileMeta.fromJSON(got.getM()).getFileName());
			// The server's reassembled bytes must equal the camera clip exactly.
			assertArrayEquals(Files.readAllBytes(clip.toPath()), Servers.rest().bigFiles.get(md5).data());
			assertTrue("no thumbnail uploaded", waitFor(() -> Servers.rest().shortVideoThumbs.containsKey(md5)));
		}
	}

	/** A logs in through the screens and opens the chat with B once B is in A's roster. */
	private FriendChattingActivity openChat() throws InterruptedException {
		// The login must finish first, or the chat has no session to send on.
		logIn(a);
		return Robolectric.buildActivity(FriendChattingActivity.class, IntentFactory.createChatIntent(app(), b.user_uid)).setup().get();
	}

	/** Opens the "+" panel and taps the function labelled labelRes. */
	private static void plus(Activity chat, int labelRes) {
		click(chat, R.id.chatting_list_view_plusBtn);
		// Takes the first GridView anywhere under the bottom panel.
		GridView grid = find(chat.findViewById(R.id.chatting_list_view_bottomContentFL), GridView.class);
		String label = app().getString(labelRes);
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			// Each grid item view is a TextView whose text is a function label; the item is
			// matched by the label text, not by its position.
			if (label.equals(((TextView) grid.getAdapter().getView(i, null, grid)).getText().toString())) {
				// Clicks with a null view and position i as both position and id.
				grid.performItemClick(null, i, i);
				return;
			}
		}
		// Fails the test instead of returning quietly when the label is missing.
		throw new AssertionError("no function " + label);
	}

	/** Picks f with the host's picker, as the "+" panel's picture function asks, and sends it from the preview. */
	private static void sendPicture(Activity chat, File f) throws InterruptedException {
		plus(chat, R.string.general_image_desc);
		answer(chat, Intent.ACTION_GET_CONTENT, new Intent().setData(Uri.fromFile(f)));
		// Function button 1 on the preview screen sends the picture.
		assertTrue(opened(PreviewAndSendActivity.class).getFunctionButton1().performClick());
	}

	/** Answers the host screen (picker) the chat started for a result with OK and data. */
	private static void answer(Activity chat, String action, Intent data) {
		// Null when the chat started nothing for a result since the last call.
		ShadowActivity.IntentForResult asked = shadowOf(chat).getNextStartedActivityForResult();
		assertNotNull("nothing asked of the host", asked);
		assertEquals(action, asked.intent.getAction());
		shadowOf(chat).receiveResult(asked.intent, Activity.RESULT_OK, data);
	}

	/** The next chat message of type ty the peer gets, while the app runs on. */
	private static MsgBodyRoot next(ImPeer peer, int ty) throws InterruptedException {
		// A one-slot array lets the lambda hand its result out.
		MsgBodyRoot[] got = new MsgBodyRoot[1];
		waitFor(() -> {
			try {
				// Drains B's "data" frames, waiting 300 for each, until a match is found or none
				// are left, then lets waitFor poll again.
				for (JsonObject f; got[0] == null && (f = peer.next("data", 300)) != null; ) {
					// Frames whose "from" is "0" are skipped without parsing; the others have
					// their "dc" payload parsed as a chat body.
					MsgBodyRoot body = "0".equals(f.get("from").getAsString()) ? null : MsgBodyRoot.parseFromSender(f.get("dc").getAsString());
					if (body != null && body.getTy() == ty)
						got[0] = body;
				}
			} catch (IOException e) {
				// The lambda cannot throw a checked exception, so the IOException is rethrown
				// unchecked.
				throw new UncheckedIOException(e);
			}
			return got[0] != null;
		});
		// Null when waitFor gave up; callers assert on that.
		return got[0];
	}

	private String body(int ty, String content) {
		// Builds B-to-A friend message JSON with the given content and type, for the peer to send
		// to A.
		return new Gson().toJson(MsgBody4Friend.constructFriendChatMsgBody(b.user_uid, a.user_uid, content, ty));
	}

	/** Uploads a file as B's own app would, with the given extra form fields. */
	private void upload(File file, String name, String url, Map<String, String> more) {
		// Posts the file as B; fields in more are added last and so can replace user_uid or
		// file_name.
		Map<String, String> fields = new HashMap<>();
		fields.put("user_uid", b.user_uid);
		fields.put("file_name", name);
		if (more != null)
			fields.putAll(more);
		// Fails at once when the upload helper reports failure.
		assertTrue(HttpFileUploadHelper.uploadFile(file.getAbsolutePath(), name, url, fields));
	}

	private static byte[] file(String key) {
		// Reads under the store lock; returns null when nothing is stored under the key.
		synchronized (Store.get()) {
			return Servers.rest().msgFiles.get(key);
		}
	}

	private static boolean downloaded(String part) {
		// Locks the download log while streaming over it, and matches on any URL that contains
		// part.
		synchronized (RestServer.downloads) {
			return RestServer.downloads.stream().anyMatch(u -> u.contains(part));
		}
	}

	/** The view of row i the list shows. */
	private static View row(ListView list, int i) throws InterruptedException {
		// The child index is the position minus the first visible position; it waits until layout
		// has created that child.
		assertTrue(waitFor(() -> list.getChildAt(i - list.getFirstVisiblePosition()) != null));
		return list.getChildAt(i - list.getFirstVisiblePosition());
	}

	private static int playIcon(ListView list, int i) {
		// Looks only at the attached child, not at a fresh adapter view, so it sees the icon the
		// live row shows.
		View row = list.getChildAt(i - list.getFirstVisiblePosition());
		ImageView icon = row == null ? null : row.findViewById(R.id.ev_chatcontent_playStatus_for_voice);
		// 0 when the row, the icon or its drawable is missing; otherwise the resource id the
		// drawable was created from.
		return icon == null || icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	private static File jpeg(String name, int w, int h) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// Draws a red diagonal so the image is not blank; at 640×480, x = 320 lands on y = 320 ×
		// 480 / 640 = 240.
		for (int x = 0; x < w; x++)
			img.setRGB(x, x * h / w, 0xff0000);
		File f = new File(app().getCacheDir(), name);
		ImageIO.write(img, "jpg", f);
		return f;
	}

	private static File bytes(String name, int length, long seed) throws IOException {
		byte[] data = new byte[length];
		// A fixed seed gives the same bytes on every run, and the tests' distinct seeds give
		// distinct files and hashes.
		new Random(seed).nextBytes(data);
		File f = new File(app().getCacheDir(), name);
		Files.write(f.toPath(), data);
		return f;
	}

	private static String md5(File f) throws Exception {
		StringBuilder s = new StringBuilder();
		// Lowercase hex with two digits per byte, 32 characters in total, the form compared with
		// server keys and file names.
		for (byte x : MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath())))
			s.append(String.format("%02x", x));
		return s.toString();
	}

	private static <T extends View> T find(View v, Class<T> cls) {
		// Depth-first and pre-order: v itself is checked before its children, and the first match
		// in child order wins.
		if (cls.isInstance(v))
			return cls.cast(v);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), cls);
				if (t != null)
					return t;
			}
		}
		return null;
	}
}
