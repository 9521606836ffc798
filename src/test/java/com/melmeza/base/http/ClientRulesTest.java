/*
 * Checks client-side rules under Robolectric: BaseArrayAdapter filtering through an IService,
 * query building in HttpClientProvider.createUrl, and ShortConnection.uploadToOtherSys keeping a
 * file's non-ASCII name. The filter test waits through the filter helper, which idles the main
 * looper where results are published. The upload test runs a local server, logs in over raw HTTP
 * for a session cookie and waits on a latch for the upload callback.
 */
package com.melmeza.base.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.Filter;

import com.melmeza.base.adapter.BaseArrayAdapter;
import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.OutBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import com.melmeza.cochat.AppHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.server.StandInServer;

/**
 * Search boxes of the lists (countries, notes, apps) filter through BaseArrayAdapter.IService; GET
 * calls and uploads put their params in the query through HttpClientProvider.createUrl.
 */
@RunWith(AppHost.class)
public class ClientRulesTest {

    /**
     * The smallest concrete adapter; resource id 0 is passed because the test never asks it for
     * item views.
     */
    static class CountryAdapter extends BaseArrayAdapter<Bean> {
        CountryAdapter(Activity activity, List<Bean> list) {
            super(activity, 0, list);
        }
    }

    @Test
    public void serviceFilterNarrowsTheDisplayListAndFollowsLaterChanges() throws Exception {
        // A started activity gives the adapter a real context.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Bean> all = new ArrayList<Bean>();
        for (String name : new String[]{"中国", "美国", "中非"}) {
            all.add(new Bean().set("country", name));
        }
        CountryAdapter adapter = new CountryAdapter(activity, all);
        adapter.setService(new BaseArrayAdapter.IService<Bean>() {
            @Override
            public boolean add(Bean item, String filterText) {
                // Keeps an item whose country contains the typed text; every name contains the
                // empty text.
                return item.getStr("country").contains(filterText);
            }
        });

        filter(adapter, "中");
        assertEquals(2, adapter.getCount());
        // "中" matches 中国 and 中非 but not 美国, and the two keep their original order.
        assertEquals("中非", adapter.getItem(1).getStr("country"));
        // getCount counts the filtered display list, not the full list.
        assertEquals(adapter.getDisplayList().size(), adapter.getCount());

        // data added while the text is set is filtered too, and lands in the caller's list
        adapter.add(new Bean().set("country", "英国"));
        // With "中" still set, 英国 is filtered out and 中东 is shown, so 3 show while the caller's
        // list grows from 3 to 5.
        adapter.add(new Bean().set("country", "中东"));
        assertEquals(3, adapter.getCount());
        assertEquals(5, all.size());

        filter(adapter, "");
        // The empty text passes every item, so all five show.
        assertEquals(5, adapter.getCount());
    }

    @Test
    public void createUrlAppendsEncodedParamsAndWritesNestedBeansAsJson() {
        Bean params = new Bean().set("q", "a b&c=中").set("data", new Bean().set("uid", "u1"));
        // The base URL already has a query, so the params are joined with "&".
        String url = HttpClientProvider.createUrl("http://host/todo/getList?v=1", params, true);

        assertTrue(url, url.startsWith("http://host/todo/getList?v=1&"));
        String query = url.substring("http://host/todo/getList?v=1&".length());
        // Compared as sets because the params' order is not fixed; a space becomes %20, "&" and
        // "=" inside a value are escaped, and the nested Bean is written as JSON and then encoded.
        assertEquals(new HashSet<String>(Arrays.asList("q=a%20b%26c%3D%E4%B8%AD", "data=%7B%22uid%22%3A%22u1%22%7D")),
                new HashSet<String>(Arrays.asList(query.split("&"))));

        // With no query in the base URL the first param follows "?"; with null params the URL
        // comes back as given.
        assertEquals("http://host/file/?SERV_ID=CC_LOG", HttpClientProvider.createUrl("http://host/file/",
                new Bean().set("SERV_ID", "CC_LOG"), false));
        assertEquals("http://host/file/", HttpClientProvider.createUrl("http://host/file/", null, false));
    }

    /** A file sent to another system (the opinion screen's recordings) arrives there under its own name, Chinese too. */
    @Test
    public void uploadToOtherSysSendsTheFilesNameWhole() throws Exception {
        // Stopped in the finally block, so a failed assertion does not leave the server running.
        StandInServer server = StandInServer.start();
        try {
            server.addUser("13800000001", "123456", "王五", "总部");
            java.net.HttpURLConnection login = (java.net.HttpURLConnection) new java.net.URL(server.httpBase()
                    + "/SY_ORG_LOGIN.login.do").openConnection();
            login.setDoOutput(true);
            // Logs in directly over HTTP; only the name=value part of Set-Cookie, before the first
            // ";", is passed on as the session cookie.
            login.getOutputStream().write("{\"loginName\":\"13800000001\",\"password\":\"123456\"}".getBytes(StandardCharsets.UTF_8));
            String cookie = login.getHeaderField("Set-Cookie").split(";")[0];
            // A fresh temporary folder lets the file keep exactly the chosen name, Chinese
            // characters included.
            File file = new File(Files.createTempDirectory("upload").toFile(), "会议纪要.txt");
            Files.write(file.toPath(), "纪要".getBytes(StandardCharsets.UTF_8));

            // One-element array, so the anonymous handler can hand the answer back to the test
            // thread.
            final OutBean[] answer = {null};
            final CountDownLatch done = new CountDownLatch(1);
            ShortConnection.uploadToOtherSys(server.httpBase() + "/file/", file.getAbsolutePath(), new Bean().set("SERV_ID", "CC_MIND"),
                    cookie, new HttpPostProgressHandler() {
                        @Override
                        public void onProgress(long progress) {
                        }

                        @Override
                        public void onSuccess(OutBean outBean) {
                            answer[0] = outBean;
                            done.countDown();
                        }

                        @Override
                        public void onError(OutBean outBean) {
                            answer[0] = outBean;
                            done.countDown();
                        }
                    });
            assertTrue("upload did not finish", done.await(10, TimeUnit.SECONDS));
            assertFalse(String.valueOf(answer[0]), answer[0].isError());
            // The server reports the stored file's name, which must equal the local name
            // unchanged.
            assertEquals("会议纪要.txt", answer[0].getDataList().get(0).getStr("FILE_NAME"));
        } finally {
            server.stop();
        }
    }

    private static void filter(BaseArrayAdapter<?> adapter, String text) throws InterruptedException {
        final boolean[] done = {false};
        // Filtering runs off the main thread and publishes on the main looper, so completion is
        // seen only after the looper is idled.
        adapter.getFilter().filter(text, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                done[0] = true;
            }
        });
        // Up to 200 rounds of 10 ms (about 2 s), each idling the main looper so the published
        // result and the listener can run.
        for (int i = 0; i < 200 && !done[0]; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("filter did not finish", done[0]);
    }
}
