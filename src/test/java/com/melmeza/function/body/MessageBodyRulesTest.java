/*
 * Sends each chat message kind through toSerialized(true) and reads it back with
 * RhMessageHelper.strToMessageBody, checking that the kind and the content come out unchanged.
 * travel asserts matching types for every body, so each test only checks fields. Text that is JSON
 * of an unknown type, or not JSON at all, must come back as a text body.
 */
package com.melmeza.function.body;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.function.em.EMMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import com.melmeza.cochat.AppHost;

import java.io.File;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The chat message kinds as they travel: each body the chat screen sends is written with toSerialized and
 * read back by RhMessageHelper on the receiving side into the same kind with the same content.
 */
@RunWith(AppHost.class)
public class MessageBodyRulesTest {

    private static MessageBody travel(MessageBody sent) {
        // travel returns the received body so callers can cast it to the sent kind and compare
        // fields.
        MessageBody received = RhMessageHelper.strToMessageBody(sent.toSerialized(true));
        assertEquals(sent.getType(), received.getType());
        return received;
    }

    @Test
    public void eachKindTheChatSendsIsReadBackWithItsContent() {
        assertEquals("明天见", ((TextMessageBody) travel(new TextMessageBody("明天见"))).getMessage());

        // The second constructor argument comes back as getRemoteUrl, as it does for the file and
        // voice bodies below.
        ImageMessageBody image = (ImageMessageBody) travel(new ImageMessageBody(new File("sea.png"), "img-file-1"));
        assertEquals("img-file-1", image.getRemoteUrl());

        NormalFileMessageBody file = (NormalFileMessageBody) travel(new NormalFileMessageBody("budget.xlsx", "file-2"));
        assertEquals("file-2", file.getRemoteUrl());
        assertEquals("budget.xlsx", file.getFileName());

        VoiceMessageBody voice = (VoiceMessageBody) travel(new VoiceMessageBody("v.aac", "voice-3", 7));
        assertEquals("voice-3", voice.getRemoteUrl());
        // The voice length, 7, has to survive the trip as a number.
        assertEquals(7, voice.getLength());

        LocationMessageBody place = (LocationMessageBody) travel(
                new LocationMessageBody("北京市海淀区中关村大街1号", 39.98, 116.31, "中关村"));
        assertEquals("北京市海淀区中关村大街1号", place.getAddress());
        // The 1e-9 tolerance lets the coordinates pass through their text form.
        assertEquals(39.98, place.getLatitude(), 1e-9);
        assertEquals(116.31, place.getLongitude(), 1e-9);
    }

    @Test
    public void cardAndHybridTextFromTheirScreensAreReadBack() {
        // as ContactCardActivity and HybirdtextSendActivity hand them to the chat screen
        Bean card = new Bean().set("ID", "7").set("USER_NAME", "钱八").set("type", EMMessage.Type.card)
                .set("USER_MOBILE", Arrays.asList(new Bean().set("TYPE", "").set("VALUE", "13900000008")));
        // The card is the JSON of a Bean whose USER_MOBILE list holds TYPE and VALUE entries; the
        // first VALUE is read back through getMobileList.
        CardMsgBody sentCard = new CardMsgBody(JsonUtils.toJson(card));
        CardMsgBody readCard = (CardMsgBody) travel(sentCard);
        assertEquals("钱八", readCard.getName());
        assertEquals("13900000008", readCard.getMobileList().get(0).getStr("VALUE"));

        Bean article = new Bean().set("type", "hybirdtext").set("title", "周报").set("content", "本周进展")
                .set("important", true).set("image_ids", "f1,f2");
        HybirdTextMsgBody readArticle = (HybirdTextMsgBody) travel(new HybirdTextMsgBody(article.toString()));
        assertEquals("周报", readArticle.getTitle());
        assertEquals("本周进展", readArticle.getContent());
        assertArrayEquals(new String[]{"f1", "f2"}, readArticle.getImgIDs());
    }

    @Test
    public void bodyOfAnUnknownKindOrNoJsonIsShownAsText() {
        // JSON with a type no body knows falls back to a text body.
        MessageBody unknown = RhMessageHelper.strToMessageBody("{\"type\":\"hologram\",\"x\":1}");
        assertTrue(unknown instanceof TextMessageBody);
        // Text that isn't JSON becomes a text body holding that same text.
        MessageBody plain = RhMessageHelper.strToMessageBody("只是文字");
        assertEquals("只是文字", ((TextMessageBody) plain).getMessage());
    }
}
