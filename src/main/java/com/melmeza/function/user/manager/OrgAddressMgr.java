/*
 * Keeps the organisation address book on the device in step with the server, and serves contact
 * lookups from either the local tables or the server. Reads such as find, findLocal and the
 * findLocal*ByName queries go to OrgAddrDao, while remote calls go through ShortConnection and
 * report back through a CmdCallback, a ShortConnHandler or an Android Handler. Incremental sync
 * (append, syncContacts, dataIncrement) writes server changes into the DAOs and stores version or
 * timestamp markers in KeyValueMgr, so each later call asks only for newer changes. The
 * ORG_ADDR_STRATEGY value saved by append decides how find splits work between the local tables
 * and the server.
 */
package com.melmeza.function.user.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.JsonReader;
import android.util.Log;

import com.melmeza.base.bean.Bean;
import com.melmeza.base.bean.Lang;
import com.melmeza.base.bean.OutBean;
import com.melmeza.base.bean.SqlBean;
import com.melmeza.base.callback.CmdCallback;
import com.melmeza.base.http.ShortConnHandler;
import com.melmeza.base.http.ShortConnection;
import com.melmeza.base.imageloader.ImageLoaderParam;
import com.melmeza.base.imageloader.ImageLoaderService;
import com.melmeza.base.log.EMLog;
import com.melmeza.base.services.KeyValueMgr;
import com.melmeza.base.utils.CmdCallbackUtils;
import com.melmeza.base.utils.DateUtils;
import com.melmeza.base.utils.ImagebaseUtils;
import com.melmeza.base.utils.StringUtils;
import com.melmeza.base.utils.Trans2PinYin;
import com.melmeza.function.dao.OrgAddPrivateDao;
import com.melmeza.function.dao.OrgAddrDao;
import com.melmeza.function.dao.OrgAddressAttentionOrgDao;
import com.melmeza.function.em.EMContact;
import com.melmeza.function.em.EMOrgAddress;
import com.melmeza.function.em.EMSessionManager;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class OrgAddressMgr
{
	/**
	 * Handler message codes: start is sent before a contact request, end carries the bean when it
	 * finishes, and ref follows end only on success.
	 */
	public static final int start = 21;
	public static final int end = 22;
	public static final int ref = 118;
	private static final String TAG = "OrgAddressMgr";
	private static final String NONE = "none";
	private static final String ORG = "org";
	private static final String DICT_ID = "@com.rh.cochat.serv.AddressDict";
	/**
	 * OTYPE and DTYPE values are compared against record fields; findLocal puts rows whose
	 * DEPT_TYPE equals DTYPE_ORG into SUBCHILD.
	 */
	public static int OTYPE_DEPT = 2;
	public static int OTYPE_USER = 3;
	public static int DTYPE_ORG = 2;
	private static final String SERV_ID = "CC_ADDRESS_LIST_FIND";
	public static final String ContactSver = "CC_CT_CONTACT_MOVE";
	private static final String PERMISSION_CODE = "PERMISSION_CODE";
	// 白名单服务
	public final static String CC_CT_CONTACT_WHITELIST = "CC_CT_CONTACT_WHITELIST";

	/**
	 * Reads the organisation code from the session login info; dataIncrementNoFile can overwrite
	 * it with _CURRENT_ORG_ID_, which changes what find and findLocal use as their default root.
	 */
	private static String getODeptCode()
	{
		return EMSessionManager.getLoginInfo().getStr("ODEPT_CODE");
	}

	/**
	 * 根据SSICID获取USERCODE
	 * 
	 * @param ssicId
	 * @param cmdCallback
	 */
	public static void getOrgIdBySsic(String ssicId, final CmdCallback cmdCallback)
	{
		// Sends the id as LOGIN_NAME and passes the server reply straight through; a null callback
		// just drops the result.
		Bean bean = new Bean();
		bean.set("LOGIN_NAME", ssicId);
		ShortConnection.doAct("CC_CT_CONTACT", "getCtUidBySSICID", bean,
				new ShortConnHandler()
				{
					@Override
					public void onSuccess(OutBean outBean)
					{
						if (cmdCallback != null)
						{
							cmdCallback.onSuccess(outBean);
						}
					}

					@Override
					public void onError(OutBean errBean)
					{
						if (cmdCallback != null)
						{
							cmdCallback.onError(errBean);
						}
					}
				});
	}

	/**
	 * 根据notesid获取USERCODE
	 * 
	 * @param mail
	 * @param cmdCallback
	 */
	public static void getOrgIdByMail(String mail, final CmdCallback cmdCallback)
	{
		Bean bean = new Bean();
		bean.set("NOTES_ID", mail);
		ShortConnection.doAct("CC_CT_CONTACT", "getCtUidByNotesID", bean,
				new ShortConnHandler()
				{
					@Override
					public void onSuccess(OutBean outBean)
					{
						if (cmdCallback != null)
						{
							cmdCallback.onSuccess(outBean);
						}
					}

					@Override
					public void onError(OutBean errBean)
					{
						if (cmdCallback != null)
						{
							cmdCallback.onError(errBean);
						}
					}
				});
	}

	/**
	 * Chooses local or remote lookup from the stored strategy. With "none" or no strategy it
	 * always goes remote, by the bean's ID or, for a null bean, by the organisation code. With
	 * "org", a null bean is replaced by the local record for the user's own organisation; if that
	 * record is missing, or the bean belongs to another organisation (ODEPT differs), the query
	 * goes remote by its ID, otherwise it is served locally. Any other strategy value goes local.
	 */
	public static void find(Bean paramBean, ShortConnHandler shortConnHolder)
	{
		String pid = null;
		boolean isFindRemote = false;
		String strategy = KeyValueMgr.getValue(KeyValueMgr.ORG_ADDR_STRATEGY);
		if (NONE.equals(strategy) || StringUtils.isEmpty(strategy))
		{
			isFindRemote = true;
			if (paramBean == null)
			{
				pid = getODeptCode();
			}
			else
			{
				pid = paramBean.getStr("ID");
			}
		}
		else if (ORG.equals(strategy))
		{
			String odeptCode = getODeptCode();
			if (paramBean == null)
			{
				pid = odeptCode;
				paramBean = OrgAddrDao.get(pid);
			}
			// Reached with a null bean only under "org" when OrgAddrDao has no row for the own
			// organisation; pid still holds that code, so the remote query uses it.
			if (paramBean == null)
			{
				isFindRemote = true;
			}
			else
			{
				if (!paramBean.equals("ODEPT", odeptCode))
				{
					isFindRemote = true;
					pid = paramBean.getStr("ID");
				}
			}
		}

		if (isFindRemote)
			findRemoteByPID(pid, shortConnHolder);
		else
		{
			findLocal(paramBean, shortConnHolder);
		}
	}

	/**
	 * Copies the node's ID into PID, adds the node's NAME, CATEGORY_TYPE and paging bean plus the
	 * current user code, and fetches its children on a new thread. cmdCallback must not be null,
	 * because both outcomes call it without a check.
	 */
	public static void findNext(final Bean bean, Context context, final CmdCallback cmdCallback,
			final boolean is)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				Bean paramBean = new Bean();
				paramBean.put("PID", bean.getStr("ID"));
				paramBean.put("NAME", bean.getStr("NAME"));
				paramBean.put("CATEGORY_TYPE", bean.getStr("CATEGORY_TYPE"));
				paramBean.put("USER_CODE", EMSessionManager.getLoginInfo().getCode());
				paramBean.put("_PAGE_", bean.get("_PAGE_"));
				ShortConnection.doAct("CC_ORG_ADDRESS_EXPAND_MOBILE", "getFullData", paramBean, new ShortConnHandler()
				{
					@Override
					public void onSuccess(OutBean outBean)
					{
						cmdCallback.onSuccess(outBean);
					}

					@Override
					public void onError(OutBean errBean)
					{
						cmdCallback.onError(errBean);
					}
				});
			}
		}).start();

	}

	/**
	 * Sends the caller's bean unchanged to the same getFullData action as findNext, also off the
	 * calling thread; cmdCallback is required.
	 */
	public static void findOrgUser(final Bean bean, final CmdCallback cmdCallback)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				ShortConnection.doAct("CC_ORG_ADDRESS_EXPAND_MOBILE", "getFullData", bean, new ShortConnHandler()
				{
					@Override
					public void onSuccess(OutBean outBean)
					{
						cmdCallback.onSuccess(outBean);
					}

					@Override
					public void onError(OutBean errBean)
					{
						cmdCallback.onError(errBean);
					}
				});
			}
		}).start();

	}

	/**
	 * Builds the same CHILD/SUBCHILD shape that the remote path returns, so callers of find need
	 * no branch. Children of pid are read in SORT order and split by DEPT_TYPE: for example, rows
	 * with DEPT_TYPE 2, 1, 2 give SUBCHILD of two and CHILD of one, each keeping SORT order.
	 */
	private static void findLocal(Bean paramBean, ShortConnHandler shortConnHolder)
	{
		try
		{
			String pid;
			if (paramBean == null)
			{
				pid = getODeptCode();
				paramBean = OrgAddrDao.get(pid);
			}
			else
			{
				pid = paramBean.getStr("ID");
			}

			SqlBean sqlBean = new SqlBean();
			sqlBean.and("PID", pid);
			sqlBean.orders("SORT");
			OrgAddrDao dao = new OrgAddrDao();
			List<Bean> beans = dao.finds(sqlBean);
			List<Bean> child = new ArrayList<Bean>();
			List<Bean> subChild = new ArrayList<Bean>();
			for (Bean data : beans)
			{
				if (data.getInt("DEPT_TYPE") == DTYPE_ORG)
				{
					subChild.add(data);
				}
				else
				{
					child.add(data);
				}
			}
			OutBean outBean = new OutBean();
			outBean.set("CHILD", child);
			outBean.set("SUBCHILD", subChild);
			// A null paramBean here means OrgAddrDao also had no row for the organisation code, so
			// the title falls back to an empty string.
			if (paramBean != null)
				outBean.set("ODEPT_FULL_NAME", paramBean.getStr("NAME"));
			else outBean.set("ODEPT_FULL_NAME", "");
			shortConnHolder.onSuccess(outBean);
		}
		catch (Exception e)
		{
			EMLog.e(TAG, e.getMessage(), e);
			shortConnHolder.onError(new OutBean().setError(e.getMessage()));
		}
	}

	public static void batchDelCommonMail(final CmdCallback cmdcallback, List<Bean> seleList)
	{
		// Sends the selected beans as one DEL_LIST, so the server removes them all in a single
		// request.
		Bean params = new Bean().set("DEL_LIST", seleList);
		ShortConnection.doAct("CC_OPEN_MAIL_COUNTER", "delMailCounts", params, new ShortConnHandler()
		{

			@Override
			public void onSuccess(OutBean outBean)
			{
				if (cmdcallback != null)
				{
					cmdcallback.onSuccess(outBean);
				}
			}

			@Override
			public void onError(OutBean errBean)
			{
				if (cmdcallback != null)
				{
					cmdcallback.onError(errBean);
				}
			}
		});
	}

	/**
	 * Remote lookup goes through the dictionary service with the parent id as NODE, not through
	 * doAct.
	 */
	private static void findRemoteByPID(String pid, ShortConnHandler shortConnHolder)
	{
		Bean queryBean = new Bean();
		queryBean.set("NODE", pid);
		ShortConnection.dict(DICT_ID, queryBean, shortConnHolder);
	}

	/**
	 * Maps an address-book row to an EMContact: ID fills both code and id, PID becomes DEPT_CODE,
	 * and the short column names (OPHONE, ENAME, SNAME and so on) are copied to the USER_* keys.
	 */
	public static EMContact toEMContact(Bean data)
	{
		EMContact contact = new EMContact();
		contact.setCode(data.getStr("ID"));
		contact.setId(data.getStr("ID"));
		contact.setName(data.getStr("NAME"));
		contact.setUfFlag(data.getInt("UF_FLAG"));
		contact.set("DEPT_NAME", data.getStr("DEPT_NAME"));
		contact.set("DEPT_CODE", data.getStr("PID"));
		contact.set("USER_OFFICE_PHONE", data.getStr("OPHONE"));
		contact.set("USER_EMAIL", data.getStr("EMAIL"));
		contact.set("USER_POST", data.getStr("POST"));
		contact.set("USER_MOBILE", data.getStr("MOBILE"));
		contact.set("USER_EN_NAME", data.getStr("ENAME"));
		contact.set("USER_SHORT_NAME", data.getStr("SNAME"));
		return contact;
	}

	/**
	 * Incremental pull sent with the last stored modification time. Changed rows are saved first,
	 * then the server's store strategy is recorded, then the listed codes are deleted.
	 */
	public static void append(final CmdCallback callback)
	{
		String mtime = KeyValueMgr.getValue(KeyValueMgr.ORG_ADDR_LASTMODIFIED);
		final Bean queryBean = new Bean();
		queryBean.set("lastModifyTime", mtime);
		ShortConnection.doAct(SERV_ID, "append", queryBean, new ShortConnHandler()
		{
			@Override
			public void onSuccess(OutBean outBean)
			{
				List<Bean> datas = outBean.getDataList();
				if (datas != null && datas.size() > 0)
				{
					batchSave(datas);
				}
				// The strategy is stored on every successful reply, even an empty one, which is
				// what later find calls read.
				KeyValueMgr.saveValue(KeyValueMgr.ORG_ADDR_STRATEGY, outBean.getStr("STORE_STRATEGY"));
				List<String> delCodes = outBean.getList("_DEL_CODES");
				if (delCodes != null)
				{
					for (String code : delCodes)
					{
						delete(code);
					}
				}
				// The stored time only moves forward when something was saved or deleted, so an
				// empty reply leaves the next request asking from the same point.
				if ((datas != null && datas.size() > 0)
						|| (delCodes != null && delCodes.size() > 0))
				{
					KeyValueMgr.saveValue(KeyValueMgr.ORG_ADDR_LASTMODIFIED,
							outBean.getStr("lastModifyTime"));
				}
				CmdCallbackUtils.success(callback, outBean);
			}

			@Override
			public void onError(OutBean errBean)
			{
				CmdCallbackUtils.error(callback, errBean);
			}
		});

	}

	/**
	 * Sends start, then posts the changed settings on a copy of the bean. On success the copy is
	 * saved locally and the caller's bean gets the copy's CT_UID as ID. end (with the bean) is
	 * sent either way; ref only follows on success.
	 */
	public static void updateNickName(final EMOrgAddress bean, Context context, final Handler os)
	{
		if (os != null)
			os.sendEmptyMessage(start);
		if (bean == null)
			return;
		final EMOrgAddress parmeBean = new EMOrgAddress(bean);

		ShortConnection.doAct(ContactSver, "updateFriendSetting", parmeBean, new ShortConnHandler()
		{

			@Override
			public void onSuccess(OutBean outBean)
			{
				bean.set("ID", parmeBean.getStr("CT_UID"));
				OrgAddrDao dao = new OrgAddrDao();
				dao.save(parmeBean);
				if (os != null)
				{
					Message message = new Message();
					message.what = end;
					message.obj = bean;
					os.sendMessage(message);
					os.sendEmptyMessage(ref);
				}
			}

			@Override
			public void onError(OutBean errorBean)
			{
				EMLog.i("tag", "失败");
				if (os != null)
				{
					Message message = new Message();
					message.what = end;
					message.obj = bean;
					os.sendMessage(message);
				}

			}
		});
	}

	/**
	 * Adds a contact. The bean's ID, when present, is sent as CT_UID, and a request whose CT_UID
	 * is the logged-in user's own code is dropped before any network call.
	 */
	public static void addContact(final Bean bean, final Handler os)
	{
		if (os != null)
			os.sendEmptyMessage(start);
		if (bean == null)
			return;
		final Bean parmeBean = new Bean(bean);
		if (bean.isNotEmpty("ID"))
		{
			parmeBean.set("CT_UID", bean.getStr("ID"));
		}
		if (parmeBean.getStr("CT_UID").equals(EMSessionManager.getUserCode()))
		{
			return;
		}

		ShortConnection.doAct(ContactSver, "addContact", parmeBean, new ShortConnHandler()
		{

			@Override
			public void onSuccess(OutBean outBean)
			{
				// The server's _DATA_ bean is merged into the caller's bean. DEPT_NAME and
				// USER_POST_NAME are then set again from it, and UF_FLAG "1" and BLACKLIST "2" are
				// stamped before the row is saved, so the local record reflects the new
				// relationship.
				Bean data = outBean.getBean("_DATA_");
				OrgAddrDao dao = new OrgAddrDao();
				String deptName = data.getStr("DEPT_NAME");
				bean.copyFrom(data);
				bean.set("USER_POST_NAME", data.getStr("USER_POST_NAME"));
				bean.set("DEPT_NAME", deptName);
				bean.set("UF_FLAG", "1");
				bean.set("BLACKLIST", "2");
				dao.save(bean);
				EMLog.i("tag", "成功");
				if (os != null)
				{
					Message message = new Message();
					message.what = end;
					message.obj = bean;
					os.sendMessage(message);
					os.sendEmptyMessage(ref);
				}
			}

			@Override
			public void onError(OutBean errorBean)
			{
				EMLog.i("tag", "失败");
				if (os != null)
				{
					Message message = new Message();
					message.what = end;
					message.obj = bean;
					os.sendMessage(message);
				}
			}
		});
	}

	/**
	 * 取得英文简称
	 * 
	 * @param name
	 * @return
	 */
	public static String getSname(String name)
	{
		String retStr = "";
		char[] name_ = name.toCharArray();
		for (int i = 0; i < name.length(); i++)
		{
			retStr = retStr + Trans2PinYin.toShouzimu(name_[i] + "");
		}
		return retStr;
	}

	/**
	 * @param pid
	 * @param os
	 */
	public static void addContacts(String pid, final Handler os)
	{
		Bean parmeBean = new Bean();
		parmeBean.set("DEPT_ID", pid);
		parmeBean.set("CURR_SSIC_ID", EMSessionManager.getLoginInfo().getStr("LOGIN_NAME"));
		ShortConnection.doAct(ContactSver, "addContactStru", parmeBean, new ShortConnHandler()
		{

			@Override
			public void onSuccess(OutBean outBean)
			{
				List<Bean> datas = outBean.getList("CONTACTS");
				OrgAddrDao dao = new OrgAddrDao();
				dao.batchSave(datas);
				os.sendEmptyMessage(0);
				EMLog.i("tag", "成功");

			}

			@Override
			public void onError(OutBean errerBean)
			{
				os.sendEmptyMessage(1);
				EMLog.i("tag", "失败");
			}
		});
	}

	/**
	 * The local row is removed only after the server confirms the delete, so a failed request
	 * leaves the local copy in place; cmdCallback is required.
	 */
	public static void delContacts(final Bean bean, final CmdCallback cmdCallback, Context context)
	{
		final Bean parmeBean = new Bean(bean);
		parmeBean.set("CT_UID", bean.getStr("ID"));
		ShortConnection.doAct(ContactSver, "deleteContact", parmeBean, new ShortConnHandler()
		{

			@Override
			public void onSuccess(OutBean outBean)
			{
				OrgAddrDao dao = new OrgAddrDao();
				dao.del(bean.getStr("ID"));
				cmdCallback.onSuccess(outBean);
				EMLog.i("tag", "成功");
			}

			@Override
			public void onError(OutBean errorBean)
			{
				cmdCallback.onError(errorBean);
				EMLog.i("tag", "失败");
			}
		});
	}

	/**
	 * Pulls contact changes newer than the stored COMMEN_LASTMODIFIED version. ADD entries save
	 * their DATA bean; DELETE entries remove the row only if it exists locally; any other ACTION
	 * is ignored.
	 */
	public static void syncContacts(final CmdCallback cmdCallback)
	{
		Bean bean = new Bean();
		bean.set("VERSION", KeyValueMgr.getValue(KeyValueMgr.COMMEN_LASTMODIFIED));
		ShortConnection.doAct(ContactSver, "queryContact", bean, new ShortConnHandler()
		{
			@Override
			public void onSuccess(OutBean outBean)
			{
				Log.e("tester==onSuccess==", outBean.toString());
				OrgAddrDao dao = new OrgAddrDao();
				List<Bean> dataList = outBean.getDataList();
				for (Bean data : dataList)
				{
					if (data.equals("ACTION", "ADD"))
					{
						dao.save(data.getBean("DATA"));
					}
					else if (data.equals("ACTION", "DELETE"))
					{
						Bean local = dao.find(data.getBean("DATA").getStr("ID"));
						if (local != null)
						{
							dao.del(data.getBean("DATA").getStr("ID"));
						}
					}
				}
				// The new version is stored after every successful reply, so the next sync only
				// asks for changes after this one.
				String s_mtime = outBean.getStr("VERSION");
				KeyValueMgr.saveValue(KeyValueMgr.COMMEN_LASTMODIFIED, s_mtime);
				if (cmdCallback != null)
					cmdCallback.onSuccess(outBean);
			}

			@Override
			public void onError(OutBean errorBean)
			{
				Log.e("tester==onError==", errorBean.toString());
				if (cmdCallback != null)
					cmdCallback.onError(errorBean);
			}
		});
	}

	// 从白名单移除
	public static void delWhiteList(String userId, final CmdCallback cmdCallback)
	{
		Bean bean = new Bean();
		bean.set("USER_CODE", userId);
		ShortConnection.doAct(CC_CT_CONTACT_WHITELIST, "deleteWhiteList", bean, new ShortConnHandler()
		{
			@Override
			public void onSuccess(OutBean outBean)
			{
				if (cmdCallback != null)
					cmdCallback.onSuccess(outBean);
			}

			@Override
			public void onError(OutBean errorBean)
			{
				if (cmdCallback != null)
					cmdCallback.onError(errorBean);
			}
		});
	}

	// 移入白名单
	public static void addWhiteList(String userId, final CmdCallback cmdCallback)
	{
		Bean bean = new Bean();
		bean.set("USER_CODE", userId);
		ShortConnection.doAct(CC_CT_CONTACT_WHITELIST, "addWhiteList", bean, new ShortConnHandler()
		{
			@Override
			public void onSuccess(OutBean outBean)
			{
				if (cmdCallback != null)
					cmdCallback.onSuccess(outBean);
			}

			@Override
			public void onError(OutBean errorBean)
			{
				if (cmdCallback != null)
					cmdCallback.onError(errorBean);
			}
		});
	}

	public static void batchSave(List<Bean> addBeans)
	{
		OrgAddrDao dao = new OrgAddrDao();
		dao.batchSave(addBeans);
	}

	public static void delete(String code)
	{
		OrgAddrDao dao = new OrgAddrDao();
		dao.delete(code);
	}

	/**
	 * Server-side name search, always page 1 with 20 rows, ordered by USER_EN_NAME.
	 */
	public static void findRemoteByName(String findStr, ShortConnHandler shortConnHolder)
	{
		Bean queryBean = new Bean();
		queryBean.put("_ORDER_", "USER_EN_NAME");
		queryBean.put("_COCHAT_", "true").put("_FINDSTR_", findStr);
		queryBean.put("_PAGE_", new Bean().put("NOWPAGE", 1).put("SHOWNUM", 20));
		ShortConnection.doAct(SERV_ID, "query", queryBean, shortConnHolder);
	}

	/**
	 * Local search where the term is matched with LIKE against name, office phone, mobile, English
	 * name and email.
	 */
	public static List<Bean> findLocalByName(String findStr)
	{
		SqlBean sql = new SqlBean();
		sql.andLike("NAME", findStr).orLike("OPHONE", findStr);
		sql.orLike("MOBILE", findStr).orLike("ENAME", findStr).orLike("EMAIL", findStr);
		OrgAddrDao dao = new OrgAddrDao();
		return dao.finds(sql);
	}

	/**
	 * Fetches the full record for one contact code. If a local copy exists, its S_MTIME is sent as
	 * VERSION. On success, handler gets 12 and then a message with what 0 that carries the saved
	 * bean; on any failure it gets 13. handler must not be null.
	 */
	public static void findUser(String codes, final Handler handler)
	{
		if (StringUtils.isEmpty(codes))
			return;
		final OrgAddrDao dao = new OrgAddrDao();

		Bean bean = new Bean();

		bean.put("CT_UID", codes);
		Bean old = dao.find(codes);
		if (old != null)
		{
			bean.put("VERSION", old.getStr("S_MTIME"));
		}

		ShortConnection.doAct(ContactSver, "queryContactFull", bean, new ShortConnHandler()
		{
			@Override
			public void onSuccess(OutBean outBean)
			{
				Bean beanList = outBean.getBean("_DATA_");
				if (outBean.isNotEmpty("_DATA_"))
				{
					// SEC_FLAG "1" is set on every record fetched here, the same mark
					// syncAdressData sets on private-address rows.
					beanList.set("SEC_FLAG", "1");
					Bean old = dao.find(beanList.getStr("ID"));
					if (old != null)
					{
						Date oldtime = DateUtils.stringToDate(old.getStr("S_MTIME"));
						Date newtime = DateUtils.stringToDate(beanList.getStr("S_MTIME"));
						// When the server copy is newer than the local one, both cached icon sizes
						// for this id are evicted so the next display reloads them; if either time
						// fails to parse, the cache is kept.
						if (newtime != null && oldtime != null && oldtime.before(newtime))
						{
							ImageLoaderService.getInstance().removeImage(
									ImagebaseUtils.getUserBigIconUrl(beanList.getStr("ID")),
									ImageLoaderParam.getIconImageParam());
							ImageLoaderService.getInstance().removeImage(
									ImagebaseUtils.getUserIconUrl(beanList.getStr("ID")), ImageLoaderParam.getIconImageParam());
						}
					}
					dao.save(beanList);
					// the contacts held in memory (read by EMContactManager.getUser) follow the saved record
					EMorgManager.instance().reloadDBDatas();

					handler.sendEmptyMessage(12);
					Message msg = Message.obtain();
					msg.obj = beanList;
					handler.sendMessage(msg);
				}
				else
				{
					EMLog.i("OrgAddressMgr", outBean.getRealErrorMsg());
					handler.sendEmptyMessage(13);
				}
			}

			@Override
			public void onError(OutBean outBean)
			{
				EMLog.i("OrgAddressMgr", outBean.getRealErrorMsg());
				handler.sendEmptyMessage(13);
			}
		});

	}

	/**
	 * Local search for rows with OTYPE "3" (the OTYPE_USER value) by name, English name, email or
	 * department name, first limited to 100 rows on page 1; if that returns nothing, the same
	 * conditions are run again with no limit or page.
	 */
	public static List<Bean> findNewLocalByName(String findStr)
	{
		SqlBean sql = new SqlBean();
		sql.and("OTYPE", "3");
		sql.andLike("NAME", findStr).orLike("ENAME", findStr).orLike("EMAIL", findStr)
				.orLike("DEPT_NAME", findStr);
		sql.limit(100);
		sql.page(1);
		OrgAddrDao dao = new OrgAddrDao();

		List<Bean> list = dao.finds(sql);

		if (list != null && list.size() != 0)
		{
			return dao.finds(sql);
		}
		else
		{
			sql = new SqlBean();
			sql.and("OTYPE", "3");
			sql.andLike("NAME", findStr).orLike("ENAME", findStr).orLike("EMAIL", findStr)
					.orLike("DEPT_NAME", findStr);
			return dao.finds(sql);
		}

	}

	/**
	 * Matches names only among rows whose DATA_SOURCE is "expand".
	 */
	public static List<Bean> findNewLocalCompanyByName(String findStr)
	{
		SqlBean sql = new SqlBean();
		sql.and("DATA_SOURCE", "expand");
		sql.andLike("NAME", findStr);
		OrgAddrDao dao = new OrgAddrDao();
		return dao.finds(sql);
	}

	/**
	 * The search term is lowercased before sending and num is passed as N; a null str throws, and
	 * cmdCallback is required.
	 */
	public static void search(String str, int num, final CmdCallback cmdCallback)
	{
		Bean parmeBean = new Bean();
		parmeBean.set("N", num);
		parmeBean.set("_FINDSTR_", str.toLowerCase());
		parmeBean.put("USER_CODE", EMSessionManager.getLoginInfo().getCode());
		ShortConnection.doAct("CC_ORG_ADDRESS_EXPAND_MOBILE", "searchUser", parmeBean,
				new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean outBean)
					{
						cmdCallback.onSuccess(outBean);
					}

					@Override
					public void onError(OutBean errBean)
					{
						cmdCallback.onError(errBean);
					}
				});
	}

	/**
	 * Unlike search, the term is sent with its case unchanged.
	 */
	public static void searchMail(String str, final CmdCallback cmdCallback)
	{
		Bean parmeBean = new Bean();
		parmeBean.set("_FINDSTR_", str);
		ShortConnection.doAct("CC_OPEN_MAIL_RECIPIENT", "getMailRecipientList", parmeBean,
				new ShortConnHandler() {

					@Override
					public void onSuccess(OutBean outBean)
					{
						cmdCallback.onSuccess(outBean);
					}

					@Override
					public void onError(OutBean errBean)
					{
						cmdCallback.onError(errBean);
					}
				});
	}

	/**
	 * Returns two strings: all attention-org IDs joined by commas, and their lastModifyTime values
	 * joined in the same row order, so position i in each list refers to the same org.
	 * dataIncrement sends them as ORG_ID and lastModifyTime.
	 */
	@SuppressWarnings("null")
	public static List<String> getIdAndTime()
	{
		OrgAddressAttentionOrgDao dao = new OrgAddressAttentionOrgDao();
		List<Bean> li = dao.finds(null);
		List<String> code = new ArrayList<String>();
		List<String> time = new ArrayList<String>();
		for (Bean bean : li)
		{
			String id = bean.getStr("ID");
			String last_time = bean.getStr("lastModifyTime");
			code.add(id);
			time.add(last_time);
		}
		List<String> datas = new ArrayList<String>();
		datas.add(Lang.listJoin(code, ","));
		datas.add(Lang.listJoin(time, ","));
		return datas;
	}

	/**
	 * Runs on a new thread and fills in private address data. It collects the IDs of rows that
	 * OrgAddrDao.getHaveNOAdressData returns, sends them in one comma-joined request, and on
	 * success calls itself again. The loop stops when that query comes back empty, when the
	 * activity is null or finishing, or on the first error.
	 */
	public static void syncAdressDatas(final Activity activity)
	{
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				if (activity == null || activity.isFinishing())
				{
					return;
				}
				List<Bean> ll = OrgAddrDao.getHaveNOAdressData();
				if (ll != null && ll.size() > 0)
				{
					List<String> list = new ArrayList<String>();
					for (Bean b : ll)
					{
						list.add(b.getStr("ID"));
					}
					if (list != null && list.size() == 0)
					{
						return;
					}
					String codes = Lang.arrayJoin(list, ",");
					syncAdressData(codes, new CmdCallback()
					{
						@Override
						public void onSuccess(OutBean outBean)
						{
							EMLog.e("OrgAddressMgr", "成功100+");
							syncAdressDatas(activity);
						}

						@Override
						public void onError(OutBean errBean)
						{
							EMLog.e("OrgAddressMgr", errBean.getRealErrorMsg());
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Sends the comma-joined IDs as CT_UID. Each returned entry that already has a local
	 * address-book row gets SEC_FLAG "1" and is saved again, and the whole AddressList is then
	 * stored in OrgAddPrivateDao before the callback runs.
	 */
	public static void syncAdressData(final String ids, final CmdCallback cmdCallback)
	{
		Bean bean = new Bean();
		bean.set("CT_UID", ids);
		ShortConnection.doAct("CC_CT_CONTACT_MOVE", "queryContactPrivate", bean, new ShortConnHandler()
		{
			@Override
			public void onSuccess(OutBean outBean)
			{
				List<Bean> data = outBean.getList("AddressList");
				if (data != null && data.size() > 0)
				{
					OrgAddrDao dao = new OrgAddrDao();
					for (Bean b : data)
					{
						Bean re = OrgAddrDao.get(b.getStr("ID"));
						if (re != null)
						{
							re.set("SEC_FLAG", "1");
							dao.save(re);
						}
					}
				}
				OrgAddPrivateDao dao = new OrgAddPrivateDao();
				dao.batchSave(data);
				cmdCallback.onSuccess(outBean);
			}

			@Override
			public void onError(OutBean errBean)
			{
				EMLog.e("OrgAddressMgr", errBean.getRealErrorMsg());
				cmdCallback.onError(errBean);
			}
		});
	}

	// 更新组织数据-key-value保存
	public static void dataIncrementNoFile(final Handler handler, boolean is_add_fav)
	{
		Message message = new Message();
		message.obj = is_add_fav;
		message.what = 2;
		handler.sendMessage(message);
		KeyValueMgr.saveValue("IS_FIRST_UPDATE", "1");
		ShortConnection.doAct("CC_ORG_ADDRESS_EXPAND", "getIncrementData", null, new ShortConnHandler()
		{

			@Override
			public void onSuccess(OutBean outBean)
			{
				List<Bean> list = outBean.getDataList();
				OrgAddressAttentionOrgDao attention_org_dao = new OrgAddressAttentionOrgDao();
				attention_org_dao.clear();
				attention_org_dao.batchSave(list);
				KeyValueMgr.saveValue("ISFIRSTLOAD", "notfirstloaded");
				// Updating ODEPT_CODE here moves the default root used by find, findLocal and
				// getODeptCode for the rest of the session.
				if (outBean.isNotEmpty("_CURRENT_ORG_ID_"))
				{
					EMSessionManager.getLoginInfo().set("ODEPT_CODE", outBean.get("_CURRENT_ORG_ID_"));
				}
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}

			@Override
			public void onError(OutBean outBean)
			{
				Message message = new Message();
				message.what = 3;
				handler.sendMessage(message);
			}

		});
	}

	// 更新组织数据
	public static void dataIncrement(final Handler handler, boolean is_add_fav)
	{
		Message message = new Message();
		message.obj = is_add_fav;
		message.what = 2;
		handler.sendMessage(message);
		KeyValueMgr.saveValue("IS_FIRST_UPDATE", "1");
		final OrgAddrDao dao = new OrgAddrDao();
		Bean bean = new Bean();
		// getIdAndTime is called twice and reads the attention-org table each time; both reads
		// must return rows in the same order for IDs and times to line up.
		bean.put("ORG_ID", getIdAndTime().get(0));
		bean.put("lastModifyTime", getIdAndTime().get(1));
		EMLog.i("", bean.toString());
		ShortConnection.doBigDataAct("CC_ORG_ADDRESS_EXPAND", "getIncrementData", bean, new ShortConnHandler()
		{

			@Override
			public void onSuccess(OutBean outBean)
			{

				List<Bean> lastTimeList = new ArrayList<Bean>();
				EMLog.i("", "***OK");
				JsonReader jsonReader = null;
				try
				{
					FileInputStream fileInputStream = new FileInputStream(outBean.getStr("FILE_PATH"));

					jsonReader = new JsonReader(new InputStreamReader(
							fileInputStream, "UTF-8"));

					jsonReader.beginObject(); // 开始解析表
					while (jsonReader.hasNext())
					{ // 遍历表

						// Top-level keys may arrive in any order: _DEL_CODES, _DATA_ and
						// _ATTENTION_ORG_ each have their own branch, and any other key is skipped
						// by reading one string value, which fails into the catch if that value is
						// an object or array.
						String name = jsonReader.nextName();
						if (name.equals("_DEL_CODES"))
						{
							jsonReader.beginArray();
							while (jsonReader.hasNext())
							{
								// Each array element may itself hold several codes separated by
								// commas; each code is deleted one by one.
								String delcodes = jsonReader.nextString();
								String[] codes = delcodes.split(",");
								for (String s : codes)
								{
									dao.delete(s);
								}
							}
							jsonReader.endArray();
						}
						else if (name.equals("_DATA_"))
						{
							jsonReader.beginArray();
							List<Bean> list = new ArrayList<Bean>();// 批量添加到数据库的集合
							while (jsonReader.hasNext())
							{ // 遍历数据
								jsonReader.beginObject(); // 开始解析每条数据
								Bean addressbean = new Bean(); // 新建一个存储数据的对象

								while (jsonReader.hasNext())
								{ // 逐条解析数据中每条字段
									String key = jsonReader.nextName();
									// Every field is read with nextString, so a record may only
									// hold strings or numbers; a nested object or null throws and
									// the run ends with 3.
									String value = jsonReader.nextString();
									System.out.println(key + ":" + value);
									addressbean.set(key, value);
								}

								// Rows written by this bulk sync are marked with SEC_FLAG "2",
								// unlike the "1" set by findUser and syncAdressData.
								addressbean.set("SEC_FLAG", "2");
								list.add(addressbean);// 将新建的对象整合到集合

								// Records are flushed every 10,000 through batchSaveEfficient; for
								// example, 25,000 records give two flushes of 10,000, and the
								// 5,000 left are written after the loop with batchSave.
								if (list.size() >= 10000)
								{
									dao.batchSaveEfficient(list);
									list.clear();// 更新完集合里的数据后清空集合里的元素
								}
								jsonReader.endObject();
							}
							if (list.size() > 0)
							{
								dao.batchSave(list);// 更新差余的部分
								list.clear();// 更新完剩余的数据后清空集合里的元素
							}
							// Attention orgs are replaced only from entries already collected, so
							// _ATTENTION_ORG_ must come before _DATA_ in the file for them to be
							// stored. The old rows are deleted one by one before the new list is
							// saved.
							if (lastTimeList.size() > 0)
							{
								OrgAddressAttentionOrgDao attention_org_dao = new OrgAddressAttentionOrgDao();
								List<Bean> datas = attention_org_dao.finds(null);
								if (datas != null)
								{
									for (Bean b : datas)
									{
										attention_org_dao.delete(b.getStr("ID"));
									}
								}
								attention_org_dao.batchSave(lastTimeList);
							}
							System.out.print("" + lastTimeList.toString());
							// ISFIRSTLOAD is set only when a _DATA_ section is present, even an
							// empty one.
							KeyValueMgr.saveValue("ISFIRSTLOAD", "notfirstloaded");
							jsonReader.endArray();
						}
						else if (name.equals("_ATTENTION_ORG_"))
						{
							jsonReader.beginArray();
							while (jsonReader.hasNext())
							{ // 遍历数据
								jsonReader.beginObject(); // 开始解析每条数据
								Bean orgBean = new Bean(); // 新建一个存储数据的对象
								while (jsonReader.hasNext())
								{ // 逐条解析数据中每条字段
									String key = jsonReader.nextName();
									String value = jsonReader.nextString();
									System.out.println(key + ":" + value);
									orgBean.set(key, value);
								}
								lastTimeList.add(orgBean);
								jsonReader.endObject();
							}
							jsonReader.endArray();
						}
						else
						{
							jsonReader.nextString();
						}
					}
					jsonReader.endObject();
					jsonReader.close();

				}
				catch (Exception e)
				{
					// Parse and I/O failures are logged and reported to the handler with 3.
					// Batches already written stay.
					EMLog.i("error", e.toString());
					Message errMessage = new Message();
					errMessage.what = 3;
					handler.sendMessage(errMessage);
					return;
				}
				finally
				{
					// closeQuietly also covers the path where close already ran at the end of a
					// successful parse, and the path where the exception happened mid-stream.
					if (jsonReader != null)
					{
						IOUtils.closeQuietly(jsonReader);
					}
				}
				// Success (1) is sent only after the whole file has been parsed; any early failure
				// has already returned with 3.
				Message message = new Message();
				message.what = 1;
				handler.sendMessage(message);
			}

			@Override
			public void onError(OutBean outBean)
			{
				EMLog.i("error", outBean.toString());
				Message message = new Message();
				message.what = 3;
				handler.sendMessage(message);
			}

		});
	}
}
