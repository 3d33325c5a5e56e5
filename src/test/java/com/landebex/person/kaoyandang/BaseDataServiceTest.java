/*
 * Drives BaseDataService calls directly against the in-process GraduateServer that AppTestCase
 * starts before each test, checking reply codes and JSON fields rather than screens. Each test
 * walks one flow in a fixed order: account and school choice, answering a paper then reviewing it,
 * profile and messages, ticket payment, token replacement, and transport failures. Later
 * assertions depend on what earlier calls left on the server, so steps cannot be reordered freely.
 * Code 100 means success throughout, and the results helper asserts it before returning the
 * "results" array.
 */
package com.landebex.person.kaoyandang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.landebex.person.kaoyandang.data.BaseDataService;
import com.landebex.person.kaoyandang.data.Define;
import com.landebex.person.kaoyandang.data.ExamFrame;
import com.landebex.person.kaoyandang.utils.GlobalConstantHolder;
import com.landebex.person.kaoyandang.utils.net.NetConnectionException;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

/**
 * Each test gets its own server on a free port and freshly reset global state, so the fixed phone
 * number and email that loggedInUser registers never clash between tests.
 */
public class BaseDataServiceTest extends AppTestCase {
    /**
     * Gives each test a private directory for the files it uploads, which is removed after the
     * test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void registerLoginFindPasswordAndChooseSchool() throws Exception {
        // The type string changes the outcome: "message" succeeds here, while the error test shows
        // that "sms" is answered with 404.
        assertEquals(100, BaseDataService.sendVerificationCode("message", "13800000001", "123456").getInt("code"));
        String userId = register("13800000001", "a@example.com", "secret1");
        // A duplicate phone gives 101 and a duplicate email gives 102, so the server reports which
        // field clashed.
        assertEquals(101, BaseDataService.userRegister("13800000001", "b@example.com", "secret1").getInt("code"));
        assertEquals(102, BaseDataService.userRegister("13800000002", "a@example.com", "secret1").getInt("code"));

        // A wrong password gives 101 with a non-empty msg, and the next login shows that an email
        // works as the account name as well as a phone.
        JSONObject refused = BaseDataService.userLogin("13800000001", "secret2");
        assertEquals(101, refused.getInt("code"));
        assertFalse(refused.getString("msg").isEmpty());
        JSONObject login = BaseDataService.userLogin("a@example.com", "secret1");
        assertEquals(userId, login.getString("userId"));
        assertFalse(login.getString("token").isEmpty());
        // ifDream stays 0 until majors are saved; the last line of this test shows it becomes 1
        // after saveSelectedInfoToWeb.
        assertEquals(0, login.getInt("ifDream"));

        // With type "email", an existing address gets its current password back in pwd, and an
        // unknown address gets 101.
        assertEquals("secret1", BaseDataService.sendVerificationCode("email", "a@example.com", "654321").getString("pwd"));
        assertEquals(101, BaseDataService.sendVerificationCode("email", "b@example.com", "654321").getInt("code"));

        // Walks the hierarchy one level at a time, province, city, university, college, major,
        // subject, feeding each call the id of the first entry of the level above. Province
        // entries also embed their cityArray.
        JSONObject beijing = results(BaseDataService.getNextInfo("province", null)).getJSONObject(0);
        assertEquals("北京", beijing.getString("provinceName"));
        assertEquals("北京市", beijing.getJSONArray("cityArray").getJSONObject(0).getString("cityName"));
        // The city level names its field "city", not the "cityName" used inside the province's
        // cityArray.
        JSONObject city = results(BaseDataService.getNextInfo("city", beijing.getString("provinceId"))).getJSONObject(0);
        assertEquals("北京市", city.getString("city"));
        JSONObject university = results(BaseDataService.getNextInfo("university", city.getString("cityId"))).getJSONObject(0);
        assertEquals("北京大学", university.getString("universityName"));
        JSONObject college = results(BaseDataService.getNextInfo("college", university.getString("universityId")))
                .getJSONObject(0);
        assertEquals("信息科学技术学院", college.getString("collegeName"));
        JSONArray majors = results(BaseDataService.getNextInfo("major", college.getString("collegeId")));
        assertEquals(2, majors.length());
        assertEquals("软件工程", majors.getJSONObject(1).getString("majorName"));
        // An empty college id is not an error: it returns every major, seven in all, instead of
        // filtering.
        assertEquals(7, results(BaseDataService.getNextInfo("major", "")).length());
        JSONArray subjects = results(BaseDataService.getNextInfo("subject", majors.getJSONObject(0).getString("collegeMajorId")));
        assertEquals("计算机学科专业基础综合", subjects.getJSONObject(3).getString("subjectName"));
        assertEquals("4", subjects.getJSONObject(3).getString("subjectId"));

        // Before any save, the dream list is reported as code 101 rather than as an empty results
        // array.
        assertEquals(101, BaseDataService.getSelectedMajorToShow(userId).getInt("code"));
        // majorIds is a comma-separated list of collegeMajorIds; joining the two read-back ids at
        // the check below must reproduce it exactly, so the server keeps the saved order.
        String majorIds = majors.getJSONObject(0).getString("collegeMajorId") + ","
                + majors.getJSONObject(1).getString("collegeMajorId");
        assertEquals(100, BaseDataService.saveSelectedInfoToWeb(userId, majorIds).getInt("code"));
        JSONArray dream = results(BaseDataService.getSelectedMajorToShow(userId));
        assertEquals(2, dream.length());
        JSONObject first = dream.getJSONObject(0);
        assertEquals("北京 北京市 北京大学 信息科学技术学院 计算机科学与技术", first.getString("province") + " "
                + first.getString("city") + " " + first.getString("university") + " " + first.getString("college")
                + " " + first.getString("major"));
        assertEquals(college.getString("collegeId"), first.getString("collegeId"));
        assertEquals(university.getString("universityId"), first.getString("universityId"));
        assertEquals(majorIds, first.getString("collegeMajorId") + "," + dream.getJSONObject(1).getString("collegeMajorId"));
        // getAllMajors returns each chosen major together with its subjectArr.
        JSONArray myMajors = results(BaseDataService.getAllMajors(userId));
        assertEquals("软件工程", myMajors.getJSONObject(1).getString("majorName"));
        assertEquals("软件工程基础", myMajors.getJSONObject(1).getJSONArray("subjectArr").getJSONObject(3).getString("subjectName"));
        assertEquals(1, BaseDataService.userLogin("13800000001", "secret1").getInt("ifDream"));
    }

    @Test
    public void answerAPaperThenReviewWrongsCollectionsHistoryAndCounts() throws Exception {
        String userId = loggedInUser();
        JSONObject home = BaseDataService.getShouYeTitleInfo(userId);
        // A fresh account has zero totals. countDown is the number of days from today to a fixed
        // exam day, with Math.max flooring it at 0 so the check still holds once that day has
        // passed.
        assertEquals(0, home.getInt("totle"));
        assertEquals(0, home.getInt("wrongNum"));
        assertEquals(Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2027, 12, 25))),
                home.getInt("countDown"));

        JSONArray news = results(BaseDataService.getLatestNews());
        assertEquals(7, news.length());
        JSONObject newest = news.getJSONObject(0);
        assertTrue(newest.getString("createDate").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        JSONObject article = results(BaseDataService.getNewsContent(newest.getString("newsId"))).getJSONObject(0);
        assertEquals(newest.getString("title"), article.getString("title"));
        assertEquals("保持规律作息，适度运动，合理安排复习节奏。", article.getString("content"));
        // Opening an article raises its scanNumber by one, so the article reply shows the list's
        // count plus one.
        assertEquals(Integer.parseInt(newest.getString("scanNumber")) + 1, article.getInt("scanNumber"));

        // Paging is (page, size): page 1 of size 3 holds three papers and page 2 holds only paper
        // "4", so the list has four papers.
        assertEquals(3, results(BaseDataService.getAllPapers(userId, 1, 3)).length());
        JSONObject last = results(BaseDataService.getAllPapers(userId, 2, 3)).getJSONObject(0);
        assertEquals("4", last.getString("paperId"));
        assertEquals(0, last.getInt("isBought"));
        JSONArray special = results(BaseDataService.getSpecialPapers(userId, 1, 10, "2", "4"));
        assertEquals(1, special.length());
        assertEquals("计算机学科专业基础综合 真题精选", special.getJSONObject(0).getString("title"));

        // Timestamp.toString gives the date, the time and a fractional second; substring(0, 19)
        // keeps date and time to whole seconds, the same form as the server's lastDate.
        String createDate = new Timestamp(System.currentTimeMillis()).toString().substring(0, 19);
        // A new createDate starts a fresh attempt: lastDate echoes it and indexQ starts at 1.
        JSONObject paper = BaseDataService.getAllQuestions(userId, "2", createDate);
        // Set the way the exam screen sets it, because updateIndexQ below sends this value to name
        // the attempt.
        ExamFrame.lastDate = paper.getString("lastDate");
        assertEquals(createDate, ExamFrame.lastDate);
        assertEquals(1, paper.getInt("indexQ"));
        JSONArray questions = results(paper);
        assertEquals(5, questions.length());
        JSONObject single = questions.getJSONObject(0);
        assertEquals("单选题", single.getString("typeName"));
        assertEquals("B.德国古典哲学", single.getJSONArray("selectArr").getJSONObject(1).getString("select") + "."
                + single.getJSONArray("selectArr").getJSONObject(1).getString("content"));
        assertEquals("", single.getString("myAnswer"));
        assertEquals("0", single.getString("collected"));
        assertEquals("triangle.png", questions.getJSONObject(3).getString("analysisImg"));

        // The single choice "A" and the judgement "0" both turn out wrong and become the two
        // wrong-book entries below. Statistics later count three answers with one correct, the
        // multiple choice.
        assertEquals(100, answer(userId, questions, 0, "A", null, createDate));
        assertEquals(100, answer(userId, questions, 1, "C,A,B", null, createDate));
        assertEquals(100, answer(userId, questions, 2, "0", null, createDate));
        assertEquals(100, BaseDataService.updateIndexQ(userId, "2", ExamFrame.lastDate).getInt("code"));
        assertEquals(100, BaseDataService.toCollectOrCancleCollect(userId, single.getString("questionId")).getInt("code"));
        // An older createDate does not start a new attempt: the saved one resumes with its first
        // lastDate, indexQ 3 after three answers, and the stored answer and collected flag.
        JSONObject resumed = BaseDataService.getAllQuestions(userId, "2", "2000-01-01 00:00:00");
        assertEquals(ExamFrame.lastDate, resumed.getString("lastDate"));
        assertEquals(3, resumed.getInt("indexQ"));
        assertEquals("C,A,B", results(resumed).getJSONObject(1).getString("myAnswer"));
        assertEquals("1", results(resumed).getJSONObject(0).getString("collected"));
        File photo = temp.newFile("4.jpg");
        // The image bytes include CR LF, "--" and a zero byte, sequences that look like multipart
        // boundaries or terminators, so the upload must carry raw bytes through unchanged.
        Files.write(photo.toPath(), new byte[] {(byte) 0xFF, (byte) 0xD8, '\r', '\n', '-', '-', 0, (byte) 0xD9});
        assertEquals(100, answer(userId, questions, 4, "对立统一", photo.getPath(), createDate));

        // The judgement answered later is listed before the single choice.
        JSONArray wrongs = results(BaseDataService.getWrongs(userId, "1", "10"));
        assertEquals(2, wrongs.length());
        JSONObject judgeWrong = wrongs.getJSONObject(0);
        assertEquals("2", judgeWrong.getString("testPaperId"));
        // isBought is read with get and String.valueOf, so the check passes whether the server
        // sends it as a number or as a string.
        assertEquals("0", String.valueOf(judgeWrong.get("isBought")));
        JSONObject judge = BaseDataService.getWrongQuestion(judgeWrong.getString("wrongId"));
        assertEquals("错", judge.getString("yourAnswer"));
        assertEquals("对", judge.getString("correctAnswer"));
        assertEquals("正确。", judge.getString("analyze"));
        JSONObject singleWrong = BaseDataService.getWrongQuestion(wrongs.getJSONObject(1).getString("wrongId"));
        assertEquals("A", singleWrong.getString("yourAnswer"));
        assertEquals("B", singleWrong.getString("correctAnswer"));
        // The wrong-question title carries the options appended on new lines after the stem.
        assertTrue(singleWrong.getString("title").contains("\nB.德国古典哲学"));
        assertEquals(100, BaseDataService.deleteWrong(judgeWrong.getString("wrongId")).getInt("code"));
        assertEquals(1, results(BaseDataService.getWrongs(userId, "1", "10")).length());

        // The single choice collected earlier is the only collection; its answer and analysis come
        // from the question itself.
        JSONObject collected = results(BaseDataService.getCollection(userId, "1", "10")).getJSONObject(0);
        assertEquals(single.getString("title"), collected.getString("title"));
        JSONObject collectedQuestion = BaseDataService.getCollectionQuestion(collected.getString("collectionId"));
        assertEquals("B", collectedQuestion.getString("answer"));
        assertEquals(single.getString("analyzeAnswer"), collectedQuestion.getString("analyze"));
        assertEquals(100, BaseDataService.deleteCollection(collected.getString("collectionId")).getInt("code"));
        assertEquals(0, results(BaseDataService.getCollection(userId, "1", "10")).length());

        // History is filtered by date: today's date finds the one attempt and an old date finds
        // none. It counts four answers, the photo answer included, with one correct.
        JSONArray history = results(BaseDataService.getHistory(userId, LocalDate.now().toString(), "1", "10"));
        assertEquals(1, history.length());
        assertEquals("思想政治理论 模拟卷（一）", history.getJSONObject(0).getString("title"));
        assertEquals("4 1", history.getJSONObject(0).getString("totle") + " " + history.getJSONObject(0).getString("trueTotle"));
        assertEquals(0, results(BaseDataService.getHistory(userId, "2000-01-01", "1", "10")).length());
        JSONArray details = results(BaseDataService.getHistoryTestInfo(userId,
                history.getJSONObject(0).getString("historyId"), "1", "10"));
        assertEquals(4, details.length());
        // Details keep each given answer with isTrue "0" or "1", and the photo answer's entry
        // names the uploaded image.
        assertEquals("A 0", details.getJSONObject(0).getString("myAnswer") + " " + details.getJSONObject(0).getString("isTrue"));
        assertFalse(details.getJSONObject(3).getString("img").isEmpty());

        // Statistics count three answers where history counts four, so the photo answer is left
        // out here. The home wrongNum of 1 matches the single wrong left after the deletion above.
        JSONObject statistics = BaseDataService.getStatistics(userId);
        assertEquals("3", statistics.getString("totle"));
        assertEquals("1", statistics.getString("trueTotle"));
        home = BaseDataService.getShouYeTitleInfo(userId);
        assertEquals(1, home.getInt("totle"));
        assertEquals(1, home.getInt("wrongNum"));
    }

    @Test
    public void profileWithPortraitUploadAndMessages() throws Exception {
        String userId = loggedInUser();
        JSONObject empty = results(BaseDataService.getPersonalInfo(userId)).getJSONObject(0);
        assertEquals("", empty.getString("icon"));
        // Compared with an Integer, so ticketCount must come back as a JSON number, not as text.
        assertEquals(Integer.valueOf(0), empty.get("ticketCount"));

        // Since 31 is odd, i * 31 modulo 256 runs through all 256 byte values in each block of
        // 256. For example, i = 9 gives 279, stored as 23. This makes any altered or dropped byte
        // show up in the download check.
        byte[] picture = new byte[3000];
        for (int i = 0; i < picture.length; i++) {
            picture[i] = (byte) (i * 31);
        }
        File portrait = temp.newFile("portrait.jpg");
        Files.write(portrait.toPath(), picture);
        assertEquals(100, BaseDataService.saveNewPersonalInfoToWeb(userId, "小明", portrait.getPath(), "一战成硕")
                .getInt("code"));
        JSONObject saved = results(BaseDataService.getPersonalInfo(userId)).getJSONObject(0);
        assertEquals("小明", saved.getString("userName"));
        assertEquals("一战成硕", saved.getString("signature"));
        // The stored icon name is served under FileManagerService/img/ at BASEADDR, and the
        // download must match the upload byte for byte.
        assertArrayEquals(picture, download(Define.BASEADDR + "FileManagerService/img/" + saved.getString("icon")));

        // A path to a missing file still saves with code 100 and keeps the previous icon. The
        // signature contains =, &, space and %, which must round-trip intact, so the form values
        // are encoded.
        String missing = new File(temp.getRoot(), "none.jpg").getPath();
        assertEquals(100, BaseDataService.saveNewPersonalInfoToWeb(userId, "小红", missing, "a=b&c 50%").getInt("code"));
        JSONObject renamed = results(BaseDataService.getPersonalInfo(userId)).getJSONObject(0);
        assertEquals("小红", renamed.getString("userName"));
        assertEquals("a=b&c 50%", renamed.getString("signature"));
        assertEquals(saved.getString("icon"), renamed.getString("icon"));

        JSONArray messages = results(BaseDataService.getAllMessages(1, 10));
        assertEquals(3, messages.length());
        assertEquals("兑换券使用说明", messages.getJSONObject(0).getString("title"));
        assertEquals("兑换券可在购买试卷时抵扣一套试卷的费用。", messages.getJSONObject(0).getString("content"));
        assertEquals("2026-12-05 10:00:00", messages.getJSONObject(0).getString("createDate"));
        // Page 2 with size 2 holds only the third message.
        assertEquals("欢迎使用考研当", results(BaseDataService.getAllMessages(2, 2)).getJSONObject(0).getString("title"));
        // Code 100 means there are unread messages. After every message is marked read, the reply
        // is anything but 100.
        assertEquals(100, BaseDataService.checkIfHasNewMessage(userId).getInt("code"));
        for (int i = 0; i < messages.length(); i++) {
            String messageId = messages.getJSONObject(i).getString("messageId");
            assertEquals(100, BaseDataService.changeToHasReadState(userId, messageId).getInt("code"));
        }
        assertNotEquals(100, BaseDataService.checkIfHasNewMessage(userId).getInt("code"));
    }

    @Test
    public void payingByAGivenTicketMakesThePaperBought() throws Exception {
        String userId = loggedInUser();
        String createDate = new Timestamp(System.currentTimeMillis()).toString().substring(0, 19);
        JSONObject paper = BaseDataService.getAllQuestions(userId, "2", createDate);
        ExamFrame.lastDate = paper.getString("lastDate");
        // Answering first leaves a wrong entry for paper 2, whose isBought is checked again after
        // the purchase.
        assertEquals(100, answer(userId, results(paper), 0, "A", "", createDate));

        // With no ticket the reply is 101 but still carries the price.
        JSONObject noTicket = BaseDataService.getPriceAndTicket(userId, "2");
        assertEquals(101, noTicket.getInt("code"));
        assertEquals("6.00", noTicket.getString("price"));
        assertEquals(0, results(BaseDataService.lookAllTickets(userId)).length());
        JSONObject alipay = BaseDataService.toBuy(userId, "2", 1);
        assertFalse(alipay.getString("orderNo").isEmpty());
        assertEquals("思想政治理论", alipay.getString("subjectName"));

        // A null ticket name gets the default name that appears in lookAllTickets at the end of
        // this test.
        String ticketId = server.addTicket(userId, null);
        JSONObject priced = BaseDataService.getPriceAndTicket(userId, "2");
        assertEquals(100, priced.getInt("code"));
        JSONObject ticket = results(priced).getJSONObject(0);
        assertEquals(ticketId, ticket.getString("ticketId"));
        // An unused ticket has state 1 and ticketNum 1; after payment both read 0.
        assertEquals(1, ticket.getInt("state"));
        assertEquals(1, ticket.getInt("ticketNum"));
        assertEquals(1, results(BaseDataService.getPersonalInfo(userId)).getJSONObject(0).getInt("ticketCount"));
        // Pay way 3 creates the order that freeAdmissionPay must name; an unknown order number is
        // refused without using up the ticket, which the next call then spends.
        String orderNo = BaseDataService.toBuy(userId, "2", 3).getString("orderNo");
        assertNotEquals(100, BaseDataService.freeAdmissionPay(userId, "2", ticketId, "no-such-order").getInt("code"));
        assertEquals(100, BaseDataService.freeAdmissionPay(userId, "2", ticketId, orderNo).getInt("code"));

        JSONArray papers = results(BaseDataService.getAllPapers(userId, 1, 10));
        // Only the second paper, id "2", is bought.
        assertEquals("0 1 0 0", papers.getJSONObject(0).getInt("isBought") + " " + papers.getJSONObject(1).getInt("isBought")
                + " " + papers.getJSONObject(2).getInt("isBought") + " " + papers.getJSONObject(3).getInt("isBought"));
        assertEquals("1", String.valueOf(results(BaseDataService.getWrongs(userId, "1", "10")).getJSONObject(0).get("isBought")));
        JSONObject mine = results(BaseDataService.getMyQuestions(userId, "1", "10", null, null, null, null, null))
                .getJSONObject(0);
        assertEquals("2", mine.getString("paperId"));
        // Ownership of the bought paper ends one year from today.
        assertEquals(LocalDate.now().plusYears(1).toString(), mine.getString("endDate"));
        // The same filters match the paper when the last argument is "1" and match nothing when it
        // is "4".
        assertEquals(1, results(BaseDataService.getMyQuestions(userId, "1", "10", "11", "101", "1001", "1", "1")).length());
        assertEquals(0, results(BaseDataService.getMyQuestions(userId, "1", "10", "11", "101", "1001", "1", "4")).length());

        JSONObject used = results(BaseDataService.lookAllTickets(userId)).getJSONObject(0);
        assertEquals("考研通用兑换券 0 0", used.getString("ticketName") + " " + used.getInt("ticketNum") + " " + used.getInt("state"));
        assertEquals(LocalDate.now().toString(), used.getString("startDate"));
        assertEquals(0, results(BaseDataService.getPersonalInfo(userId)).getJSONObject(0).getInt("ticketCount"));
        // Placing an order for a paper already owned is refused.
        assertNotEquals(100, BaseDataService.toBuy(userId, "2", 2).getInt("code"));
    }

    @Test
    public void changedPasswordAndSecondLoginEndTheFirstToken() throws Exception {
        String userId = loggedInUser();
        String firstToken = GlobalConstantHolder.token;
        assertEquals(100, BaseDataService.checkToken(userId, firstToken).getInt("code"));
        // A wrong old password gives 101 and leaves the password unchanged, so the next change
        // with the right one succeeds.
        assertEquals(101, BaseDataService.modifyPassword(userId, "secret9", "secret2").getInt("code"));
        assertEquals(100, BaseDataService.modifyPassword(userId, "secret1", "secret2").getInt("code"));
        assertEquals(101, BaseDataService.userLogin("13800000000", "secret1").getInt("code"));
        JSONObject second = BaseDataService.userLogin("user@example.com", "secret2");
        assertEquals(100, second.getInt("code"));
        // The second login replaces the token, so the first token is refused while the new one
        // passes.
        assertEquals(101, BaseDataService.checkToken(userId, firstToken).getInt("code"));
        assertEquals(100, BaseDataService.checkToken(userId, second.getString("token")).getInt("code"));
    }

    @Test
    public void errorRepliesAndADownServerRaiseNetConnectionException() throws Exception {
        try {
            // A 404 reply raises NetConnectionException, and its message carries the status code.
            BaseDataService.sendVerificationCode("sms", "13800000000", "123456");
            fail("a 404 reply must raise NetConnectionException");
        } catch (NetConnectionException expected) {
            assertTrue(expected.getMessage().contains("404"));
        }
        // With the server stopped, the refused connection surfaces as NetConnectionException with
        // an IOException cause.
        server.stop();
        try {
            BaseDataService.getLatestNews();
            fail("a refused connection must raise NetConnectionException");
        } catch (NetConnectionException expected) {
            assertTrue(expected.getCause() instanceof java.io.IOException);
        }
    }

    private static JSONArray results(JSONObject reply) throws Exception {
        // The whole reply is the assertion message, so a failure shows exactly what the server
        // answered.
        assertEquals(reply.toString(), 100, reply.getInt("code"));
        return reply.getJSONArray("results");
    }

    /**
     * Always answers on paper "2". imgPath may be null, empty, or a file to upload with the
     * answer.
     */
    private static int answer(String userId, JSONArray questions, int index, String myAnswer, String imgPath,
            String createDate) throws Exception {
        JSONObject question = questions.getJSONObject(index);
        return BaseDataService.commitSingleAnswer(userId, question.getString("type"), "2",
                question.getString("questionId"), myAnswer, imgPath, createDate).getInt("code");
    }

    private static byte[] download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Checks for status 200 before reading, so an error page is never compared as image bytes.
        assertEquals(200, connection.getResponseCode());
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toByteArray();
        }
    }
}
