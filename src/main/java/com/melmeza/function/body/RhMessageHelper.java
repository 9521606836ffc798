/*
 * Turns a stored or received message string back into the matching MessageBody subclass. Two
 * layouts are accepted: a JSON object whose "type" field names an EMMessage.Type, and a prefixed
 * form "type::payload". In the prefixed form, most types hand the text after the prefix to their
 * body constructor, while a few split the string on :: into positional fields. Any exception while
 * parsing falls back to a plain TextMessageBody holding the whole input. addAppId reuses this
 * parser to rebuild a richtext body after adding an app id to its link.
 */
package com.melmeza.function.body;

import android.text.TextUtils;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.utils.JsonUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.function.em.EMMessage;

public class RhMessageHelper {

	public static String KEY_ADDRESS = "address";
	public static final String APPID = "appId";
	public static final String DIVIDE_WORD = "::";
	public static final String TYPE = "type";

	public static MessageBody strToMessageBody(String msgBody) {
		String json = msgBody;
		MessageBody msg = null;
		Bean bean = null;
		NormalFileMessageBody fileMsgBody = null;
		// JSON is tried first, so a JSON payload is never split on ::.
		if (JsonUtils.isJson(msgBody)) {
			try {
				// A type string that is not an enum constant makes valueOf throw, and the catch
				// below turns that into a text body.
				EMMessage.Type type = EMMessage.Type.valueOf(JsonUtils.toBean(json).getStr("type"));
				switch (type) {
                case calendar_richtext: {
                    // A calendar message carrying a non-empty link is shown as a text body
                    // instead.
                    if (JsonUtils.toBean(json).isNotEmpty("link")) {
                        msg = new TextMessageBody(json);
                    } else {
                        msg = new CalendarRichtextMsgBody(json);
                    }
                    break;
                }
				case richtext_note:
					msg = new NoteMessageBody(json);
					break;
				case img: {
					msg = new ImageMessageBody(json);
					break;
				}
				case audio: {
					bean = JsonUtils.toBean(json);
					msg = new VoiceMessageBody("voice", bean.getStr("audio_id"), bean.getInt("time"));
					((VoiceMessageBody) msg).setBase64(bean.getStr("base64"));
				}
					break;
				case photos: {
					msg = new PhotosMessageBody(json);
					break;
				}
				case videos: {
					msg = new VideosMessageBody(json);
				}
                break;
                case video:{
                    msg = new VideoMessageBody(json);
                }
                break;
                case conference_call:{
					msg = new ConferenceCallMsgBody(json);
				}
				break;
				case map:
					bean = JsonUtils.toBean(json);
					msg = new LocationMessageBody(bean.getStr(KEY_ADDRESS), bean.getDouble("lati"),
							bean.getDouble("long"), bean.getStr("name"));
					break;
				case richtext:
					msg = new RichTextMsgBody(json);
					break;
				case hybirdtext: {
					msg = new HybirdTextMsgBody(json);
					break;
				}
				case system: {
					bean = JsonUtils.toBean(json);
					msg = new SystemMessageBody(bean.getStr("text"));
					break;
				}
				case file:
					bean = JsonUtils.toBean(json);
					// Reads the same keys that NormalFileMessageBody.toSerialized writes, plus
					// FILE_LOCAL; FILE_SIZE is read with 0 passed as its default.
					msg = fileMsgBody = new NormalFileMessageBody();
					fileMsgBody.setLocalUrl(bean.getStr("FILE_LOCAL"));
					fileMsgBody.setRemoteUrl(bean.getStr("FILE_ID"));
					fileMsgBody.setFileName(bean.getStr("FILE_NAME"));
					fileMsgBody.setFileSize(bean.get("FILE_SIZE", 0));


					break;
				case card:
					msg = new CardMsgBody(json);
					break;
				case recommend_card:
					msg = new AppMessageBody(json);
					break;
				case news_richtextlist:{
					msg = new NewsRichtextListMsgBody(json);
				}
				break;
				case news_richtext: {
					msg = new NewsRichtextMsgBody(json);
					break;
				}
				case flow_richtext: {
					msg = new FlowMsgBody(json);
					break;
				}
				default:
					// 不能识别该标记的话，看做是文本
					msg = new TextMessageBody(json);
					break;
				}
			} catch (Exception e) {
				msg = new TextMessageBody(json);
			}
		} else {
			try {
				// Input without :: is plain text. split drops trailing empty segments, so the
				// positional cases check str.length before each index.
				if (msgBody.contains(DIVIDE_WORD)) {
					String[] str = msgBody.split(DIVIDE_WORD);
					EMMessage.Type type = EMMessage.Type.valueOf(str[0]);
					switch (type) {
					case calendar_richtext: {
						// The payload is everything after the prefix. For "calendar_richtext::..."
						// the cut falls at 17 + 2 = 19 characters, so a payload that itself
						// contains :: stays whole.
						msg = new CalendarRichtextMsgBody(msgBody.substring(EMMessage.Type.calendar_richtext.
								toString().length() + DIVIDE_WORD.length()));
						break;
					}
					case richtext_note:
						msg = new NoteMessageBody(msgBody.substring(EMMessage.Type.richtext_note.
								toString().length() + DIVIDE_WORD.length()));
						break;
					case img: {
						// The positional layout is
						// img::thumbId::base64::localId::name::original::length. The thumb id also
						// serves as the remote id and file name until a non-empty name in field 4
						// replaces it.
						ImageMessageBody imageMessageBody = new ImageMessageBody();
						if(str.length > 1){
							String thumbnailId = str[1];
							if (thumbnailId != null && thumbnailId.length() > 0) {
								imageMessageBody.setThumbnailUrl(thumbnailId);
								imageMessageBody.setRemoteUrl(thumbnailId);
								imageMessageBody.setFileName(thumbnailId);
							}
						}

						if(str.length > 2) {
							String srcBase64 = str[2];
							imageMessageBody.setBase64(srcBase64);
						}

						if(str.length > 3) {
							String srcLocalId = str[3];
							imageMessageBody.setLocalUrl(srcLocalId);
						}

						if(str.length > 4) {
							String imageName = str[4];
							if (imageName != null && imageName.length() > 0) {
								imageMessageBody.setFileName(imageName);
							}
						}
						if(str.length > 5) {
							String originStr = str[5];
							if (originStr != null && (originStr.equals("true") || originStr.equals("1"))) {
								imageMessageBody.setOriginal(true);
							}
						}
						if(str.length > 6) {
							String fileLength = str[6];
							if (fileLength != null) {
								// A non-numeric length throws, and the outer catch then returns
								// the whole string as a text body.
								long length = Long.parseLong(fileLength);
								imageMessageBody.setFileLength(length);

							}
						}
						msg =imageMessageBody;
						break;
					}
					case audio: {
						// Field 1 is not read. The time, base64 and audio id come from fields 2, 3
						// and 4, and default to 0 and empty strings when those fields are absent.
						int time = 0;
						String audioId = "";
						String mp3Base64 = "";
						if(str.length > 2) {
							time = Integer.valueOf(str[2]);
						}
						if(str.length > 3) {
							mp3Base64 = str[3];
						}

						if(str.length > 4) {
							audioId = str[4];
						}
						VoiceMessageBody voiceMessageBody = new VoiceMessageBody("voice", audioId, time);
						voiceMessageBody.setBase64(mp3Base64);
						msg = voiceMessageBody;
					}
						break;
					case photos: {
						msg = new PhotosMessageBody(msgBody.substring(EMMessage.Type.photos.
								toString().length() + DIVIDE_WORD.length()));
						break;
					}
					case videos: {
						msg = new VideosMessageBody(msgBody.substring(EMMessage.Type.videos.
								toString().length() + DIVIDE_WORD.length()));
					}
						break;
					case map: {
						// The second field is treated as a URL whose markers value holds
						// {longitude,latitude}. For example, markers={116.3,39.9} gives longitude
						// 116.3 and latitude 39.9, and the address value fills both text
						// arguments.
						String urlDes = str[1];
						//解析地址
						String address = StringUtils.getValueFromUrl(urlDes, KEY_ADDRESS);
						String postion = StringUtils.getValueFromUrl(urlDes, "markers");
						postion = postion.replace("{", "");
						postion = postion.replace("}", "");
						String[] arr = postion.split(",");
						double longitude = Double.valueOf(arr[0]);
						double latitude = Double.valueOf(arr[1]);
						msg = new LocationMessageBody(address, latitude, longitude, address);
						break;
					}

					case richtext:{
						msg=new RichTextMsgBody(msgBody.substring(EMMessage.Type.richtext.
								toString().length() + DIVIDE_WORD.length()));
						break;

					}

					case hybirdtext:{
						msg=new HybirdTextMsgBody(msgBody.substring(EMMessage.Type.hybirdtext.
								toString().length() + DIVIDE_WORD.length()));
						break;
					}

					case system: {
						// Unlike the other prefixed types, the full string including the system::
						// prefix is passed on.
						msg = new SystemMessageBody(msgBody);
						break;
					}
					case file:
						fileMsgBody = new NormalFileMessageBody();
						// Only the second segment is parsed, so anything after a further :: inside
						// the JSON is not read.
						bean = JsonUtils.toBean(str[1]);
						msg = fileMsgBody;
						fileMsgBody.setLocalUrl(bean.getStr("FILE_LOCAL"));
						fileMsgBody.setRemoteUrl(bean.getStr("FILE_ID"));
						fileMsgBody.setFileName(bean.getStr("FILE_NAME"));
						fileMsgBody.setFileSize(bean.get("FILE_SIZE", 0));

						break;
					case card:
						msg = new CardMsgBody(msgBody.substring(EMMessage.Type.card.
								toString().length() + DIVIDE_WORD.length()));
						break;
					case recommend_card:
						msg = new AppMessageBody(msgBody.substring(EMMessage.Type.recommend_card.
								toString().length() + DIVIDE_WORD.length()));
						break;
					case news_richtextlist: {
						msg = new NewsRichtextListMsgBody(msgBody.substring(EMMessage.Type.news_richtextlist.toString().length() + DIVIDE_WORD.length()));
					}
					break;
					case news_richtext: {
						msg = new NewsRichtextMsgBody(msgBody.substring(EMMessage.Type.news_richtext.toString().length() + DIVIDE_WORD.length()));
						break;
					}
					case app_richtext: {
						msg = new MailMsgBody(msgBody.substring(EMMessage.Type.app_richtext.toString().length() + DIVIDE_WORD.length()));
						break;
					}
					// A type that parses but has no case here leaves msg null, and null is
					// returned.
					default:
						break;
					}
				} else {
					// 不包含特殊标记的看做是文本

					msg = new TextMessageBody(msgBody);

				}
			} catch (Exception e) {
				msg = new TextMessageBody(msgBody);
			}

		}
		return msg;
	}

	public void setMessageType() {

	}

	public static void addAppId(EMMessage em, String appId) {
		String msgBody = em.getBody().toSerialized(true);
		Bean bean;
		if(TextUtils.isEmpty(msgBody)) return ;
		if (msgBody.startsWith(EMMessage.Type.richtext + DIVIDE_WORD)) {
			bean = JsonUtils.toBean(msgBody.substring(EMMessage.Type.richtext.toString().length()  + DIVIDE_WORD.length() ));
			String url = bean.get("link").toString();
			StringBuffer sb = new StringBuffer();
			sb.append(url);
			if(!url.contains("appid=")){
				if (!url.contains("?")) {
					sb.append("?tmp=0000");
				}
				sb.append("&");
				sb.append(RhMessageHelper.APPID);
				sb.append("=");
				sb.append(appId);
			}
			bean.set("link", sb.toString());
			MessageBody body = strToMessageBody(EMMessage.Type.richtext + DIVIDE_WORD
									+ bean.toString());
			em.addBody(body);
		}
	}

}
