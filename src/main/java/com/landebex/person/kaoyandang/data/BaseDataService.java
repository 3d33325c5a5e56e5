/*
 * Builds and sends the app's HTTP POST requests to endpoints under the GraduateService path. Each
 * static method packs its arguments into a fresh list of NameValuePairEx entries and appends an
 * endpoint path to Define.BASEURL. It hands both to HttpClientUtils.requestByPost and returns the
 * JSONObject it gets back without inspecting it. Network and parse failures are not caught here;
 * they propagate to the caller as NetConnectionException or JSONException. Two methods pick their
 * endpoint and fields from a string selector, and commitSingleAnswer also reads the shared static
 * ExamFrame.lastDate.
 */
package com.landebex.person.kaoyandang.data;

import android.text.TextUtils;

import com.landebex.person.kaoyandang.utils.net.HttpClientUtils;
import com.landebex.person.kaoyandang.utils.net.NameValuePairEx;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state; each method builds a new parameter list per call, so one request's
 * parameters never carry over into another.
 */
public class BaseDataService {

	@SuppressWarnings("unused")
	private static final String TAG = BaseDataService.class.getSimpleName();

	/**
	 * Sends the login name and password as string fields loginName and pwd to loginYZ.do; the
	 * returned JSONObject is passed back unchanged, so reading whether the login succeeded is up
	 * to the caller.
	 */
	public static JSONObject userLogin(String loginName, String pwd) throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "loginName", loginName));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "pwd", pwd));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/loginYZ.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * fromWhat picks both the endpoint and the field names: "message" posts phoneNumber and code
	 * to TestGetCode, "email" posts email and ma to sendemil.do. The same code argument goes out
	 * in both cases, only under different keys. A null fromWhat throws NullPointerException at the
	 * switch, since a switch on a String calls hashCode on it.
	 */
	public static JSONObject sendVerificationCode(String fromWhat, String phoneOrEmail, String code)
			throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		String interfaceName = null;
		switch (fromWhat) {
		case "message":
			nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "phoneNumber", phoneOrEmail));
			nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "code", code));
			interfaceName = "GraduateService/system/TestGetCode";
			break;
		case "email":
			nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "email", phoneOrEmail));
			nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "ma", code));
			interfaceName = "GraduateService/member/sendemil.do";
			break;
		default:
			break;
		}
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + interfaceName, nameValuePairs);
		return jsonobj;
	}

	/**
	 * Posts phoneNumber, email and pwd in that order; this path has no .do suffix, so the URL is
	 * BASEURL followed by GraduateService/system/enroll.
	 */
	public static JSONObject userRegister(String phoneNumber, String email, String pwd)
			throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "phoneNumber", phoneNumber));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "email", email));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "pwd", pwd));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/enroll",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Loads one level of a cascading choice, where each lower level sends the id chosen at the
	 * level above. For example, selectWhat "college" with selectedID "12" posts universityId=12 to
	 * choiceCollege. The subject level sends collegeMajorId, the same key saveSelectedInfoToWeb
	 * uses. As in sendVerificationCode, a null selectWhat throws NullPointerException at the
	 * switch.
	 */
	public static JSONObject getNextInfo(String selectWhat, String selectedID)
			throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		String interfaceName = null;
		switch (selectWhat) {
		// Top level: the list stays empty and selectedID is not read, so any value, including
		// null, may be passed for it.
		case "province":
			interfaceName = "GraduateService/system/getProvinceList.do";
			break;
		case "city":
			nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "provinceId", selectedID));
			interfaceName = "GraduateService/system/choiceCity.do";
			break;
		case "university":
			nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "cityId", selectedID));
			interfaceName = "GraduateService/system/choiceUniversity";
			break;
		case "college":
			nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "universityId", selectedID));
			interfaceName = "GraduateService/system/choiceCollege";
			break;
		case "major":
			nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "collegeId", selectedID));
			interfaceName = "GraduateService/system/choiceMajor";
			break;
		case "subject":
			nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "collegeMajorId", selectedID));
			interfaceName = "GraduateService/system/choiceSubject";
			break;
		default:
			break;
		}
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + interfaceName, nameValuePairs);
		return jsonobj;
	}

	/**
	 * Requests answer counts for one user from answerCount.do; userID is the only field sent.
	 */
	public static JSONObject getStatistics(String userID) throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userID));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/answerCount.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Unlike getWrongs and getCollection, page and pageSize are added unchanged, without the "" +
	 * prefix, so a null reaches NameValuePairEx as null and not as the text "null". date is sent
	 * in whatever format the caller built.
	 */
	public static JSONObject getHistory(String userID, String date, String page, String pageSize)
			throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userID));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "date", date));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "page", page));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "pageSize", pageSize));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/answerHistory.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Posts an empty parameter list; it still goes by POST through requestByPost, and only the
	 * path news.do sets it apart.
	 */
	public static JSONObject getLatestNews() throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/news.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Fetches a single item by newsId from theNews.do, a separate endpoint from the news.do list
	 * used by getLatestNews.
	 */
	public static JSONObject getNewsContent(String newsId) throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "newsId", newsId));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/theNews.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * page and pageSize are ints turned into text with "" +, so page 2 and pageSize 10 are sent as
	 * "2" and "10"; since an int cannot be null, both fields carry a number.
	 */
	public static JSONObject getAllPapers(String userID, int page, int pageSize)
			throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userID));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "page", "" + page));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "pageSize", "" + pageSize));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/TestPaper.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Adds two filters to the same paging fields as getAllPapers and posts to recommendTest.do;
	 * typeId goes out under the key testType, so the parameter name and the sent name differ.
	 */
	public static JSONObject getSpecialPapers(String userId, int page, int pageSize, String typeId, String subjectId)
			throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userId));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "page", "" + page));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "pageSize", "" + pageSize));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "testType", typeId));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "subjectId", subjectId));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/recommendTest.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Posts only userId to myMajor.do.
	 */
	public static JSONObject getAllMajors(String userID) throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userID));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/myMajor.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Sends userId, paperId and createDate as given to forFree.do; commitSingleAnswer posts fields
	 * named paperId and createDate as well.
	 */
	public static JSONObject getAllQuestions(String userID, String paperID, String createDate)
			throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userID));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "paperId", paperID));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "createDate", createDate));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/forFree.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * The request carries only userId and questionId and no flag for adding or removing, so no
	 * such choice is made here; whatever the server did comes back in the JSONObject.
	 */
	public static JSONObject toCollectOrCancleCollect(String userID, String questionID)
			throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userID));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "questionId", questionID));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/collect.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Same shape as getCollection: userId plus String page and pageSize, posted to wrongTitle.do.
	 */
	public static JSONObject getWrongs(String userID, String page, String pageSize)
			throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userID));
		// page and pageSize are already Strings, so the "" + prefix changes nothing except that
		// null becomes the text "null". For example, a null page is sent as page=null.
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "page", "" + page));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "pageSize", "" + pageSize));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/wrongTitle.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Looks up one entry by wrongId at oneError.do; deleteWrong sends the same key to
	 * deleteError.do, so one id serves both calls.
	 */
	public static JSONObject getWrongQuestion(String wrongID) throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "wrongId", wrongID));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/oneError.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Returns the server's JSONObject as is; nothing here checks whether the entry existed.
	 */
	public static JSONObject deleteWrong(String wrongID) throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "wrongId", wrongID));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/deleteError.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Mirrors getWrongs but posts to MyCollection.do.
	 */
	public static JSONObject getCollection(String userID, String page, String pageSize)
			throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userID));
		// Same as getWrongs: a null page or pageSize is sent as the literal text "null", not
		// left out.
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "page", "" + page));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "pageSize", "" + pageSize));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/MyCollection.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Fetches one collection entry from OneCollection.do.
	 */
	public static JSONObject getCollectionQuestion(String collectionID) throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		// The value is the collection entry's id, not a question id; it is sent as collectionId.
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "collectionId", collectionID));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/OneCollection.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Uses the same collectionId key as getCollectionQuestion and not the questionId sent by
	 * toCollectOrCancleCollect, so it needs the collection entry's own id.
	 */
	public static JSONObject deleteCollection(String collectionID) throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "collectionId", collectionID));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/deleteCollection.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * subject alone decides which form of request goes out. With subject null, only userId, page
	 * and pageSize are sent, and city, university, college and major are dropped even if set. With
	 * subject set, all eight fields are added. For example, subject "5" with college null still
	 * adds a collegeId entry holding null.
	 */
	public static JSONObject getMyQuestions(String userID, String page, String pageSize, String city, String university,
			String college, String major, String subject) throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		if (subject == null) {
			nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userID));
			nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "page", page));
			nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "pageSize", pageSize));
		} else {
			// The first three entries repeat the if branch, so both forms start with the same
			// fields in the same order.
			nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userID));
			nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "page", page));
			nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "pageSize", pageSize));
			nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "cityId", city));
			nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "universityId", university));
			nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "collegeId", college));
			nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "majorId", major));
			nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "subjectId", subject));
		}
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/myTestPaper.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Posts one answer to answer.do. Most fields come from the arguments, but lastDate is read
	 * from the static ExamFrame.lastDate at the moment of the call. That field must be set before
	 * calling, or the request carries whatever value it last held.
	 */
	public static JSONObject commitSingleAnswer(String userID, String type, String paperID, String questionId,
			String myAnswer, String imgPath, String createDate) throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userID));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "type", type));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "paperId", paperID));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "questionId", questionId));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "myAnswer", myAnswer));
		// TextUtils.isEmpty is true for both null and "", so either one leaves out the Img0 entry;
		// otherwise the path is added as TYPE_FILE, between myAnswer and createDate.
		if (!TextUtils.isEmpty(imgPath)) {
			nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_FILE, "Img0", imgPath));
		}
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "createDate", createDate));
		// Compare updateIndexQ, which takes lastDate as an argument instead of reading the shared
		// field.
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "lastDate", ExamFrame.lastDate));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/answer.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * The majorId argument is sent under collegeMajorId, the key getNextInfo uses for the subject
	 * level, to saveMyDream.do; getSelectedMajorToShow reads back from getMyDream.do.
	 */
	public static JSONObject saveSelectedInfoToWeb(String userID, String majorId)
			throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userID));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "collegeMajorId", majorId));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/saveMyDream.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Reads profile data for userId from getPersonalData.do; saveNewPersonalInfoToWeb writes to
	 * the matching savePersonalData.do.
	 */
	public static JSONObject getPersonalInfo(String userID) throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userID));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/getPersonalData.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * userName and signature are added on every call, even when null; only the image entry is
	 * optional.
	 */
	public static JSONObject saveNewPersonalInfoToWeb(String userId, String userName, String imgPath, String signature)
			throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userId));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userName", userName));
		// Same rule as in commitSingleAnswer: a null or empty imgPath leaves out the Img0 file
		// entry, so the text fields can be updated without sending an image.
		if (!TextUtils.isEmpty(imgPath)) {
			nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_FILE, "Img0", imgPath));
		}
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "signature", signature));
		JSONObject jsonobj = HttpClientUtils
				.requestByPost(Define.BASEURL + "GraduateService/system/savePersonalData.do", nameValuePairs);
		return jsonobj;
	}

	/**
	 * Posts userId to getMyDream.do, the read side of saveSelectedInfoToWeb.
	 */
	public static JSONObject getSelectedMajorToShow(String userId) throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userId));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/getMyDream.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Sends userId with the old and new passwords as oldPwd and newPwd; nothing here compares the
	 * two, so whether the change is accepted comes only from the returned JSONObject.
	 */
	public static JSONObject modifyPassword(String userId, String oldPassword, String newPassword)
			throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userId));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "oldPwd", oldPassword));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "newPwd", newPassword));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/changePassword.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * historyId picks one history record, and page and pageSize are Strings passed through
	 * unchanged, as in getHistory, to historyDetails.do.
	 */
	public static JSONObject getHistoryTestInfo(String userID, String historyID, String page, String pageSize)
			throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userID));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "historyId", historyID));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "page", page));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "pageSize", pageSize));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/historyDetails.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Posts userId alone to countDown.do.
	 */
	public static JSONObject getShouYeTitleInfo(String userID) throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userID));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/countDown.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Uses the key testPaperId, not the paperId used by getAllQuestions and updateIndexQ, so the
	 * same paper id goes under a different name for buyPaper.do, payForTest.do and payByTicket.do.
	 */
	public static JSONObject getPriceAndTicket(String userID, String paperId)
			throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userID));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "testPaperId", paperId));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/buyPaper.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * payType is an int turned into text, so payType 1 is sent as "1"; it goes to payForTest.do
	 * with the same userId and testPaperId fields as getPriceAndTicket.
	 */
	public static JSONObject toBuy(String userID, String paperId, int payType)
			throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userID));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "testPaperId", paperId));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "payType", "" + payType));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/payForTest.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Posts userId alone to ticketDetails.do.
	 */
	public static JSONObject lookAllTickets(String userID) throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userID));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/ticketDetails.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Takes lastDate from the caller, not from ExamFrame.lastDate, and posts it with userId and
	 * paperId to lastItem.do.
	 */
	public static JSONObject updateIndexQ(String userID, String paperId, String lastDate)
			throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userID));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "paperId", paperId));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "lastDate", lastDate));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/lastItem.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Sends four string fields to payByTicket.do; out_trade_no is the only key here written with
	 * underscores instead of camelCase.
	 */
	public static JSONObject freeAdmissionPay(String userId, String testPaperId, String ticketId, String out_trade_no)
			throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userId));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "testPaperId", testPaperId));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "ticketId", ticketId));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "out_trade_no", out_trade_no));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/payByTicket.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Posts userId and token to checkToken.do and returns the server's JSONObject for the caller
	 * to interpret.
	 */
	public static JSONObject checkToken(String userId, String token) throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userId));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "token", token));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/checkToken.do",
				nameValuePairs);
		return jsonobj;
	}

	public static JSONObject checkIfHasNewMessage(String userId) throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userId));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/.do",
				nameValuePairs);
		return jsonobj;
	}

	/**
	 * Only page and pageSize are sent, both ints turned into text as in getAllPapers; no userId is
	 * included in this request.
	 */
	public static JSONObject getAllMessages(int page, int pageSize) throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "page", "" + page));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "pageSize", "" + pageSize));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/myMessage.do",
				nameValuePairs);
		return jsonobj;
	}

	public static JSONObject changeToHasReadState(String userId, String messageId)
			throws NetConnectionException, JSONException {
		List<NameValuePairEx> nameValuePairs = new ArrayList<NameValuePairEx>();
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "userId", userId));
		nameValuePairs.add(new NameValuePairEx(NameValuePairEx.TYPE_STRING, "messageId", messageId));
		JSONObject jsonobj = HttpClientUtils.requestByPost(Define.BASEURL + "GraduateService/system/.do",
				nameValuePairs);
		return jsonobj;
	}
}
