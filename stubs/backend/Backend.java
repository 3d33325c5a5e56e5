/*
 * Stand-in replacement of the app's backend (GraduateService) for local runs and tests.
 * Holds every record in memory, seeded from seed.json, and answers the calls that the app's
 * data.BaseDataService makes. GraduateServer puts it on HTTP.
 */
package backend;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class Backend {
    /** Questions a user may answer on a paper not bought (the app's ExamFrame.FREE_ANSWER_QUESTIONS). */
    static final int FREE_QUESTIONS = 20;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String[] TYPE_NAMES = {"", "单选题", "多选题", "判断题", "简答题"};
    private static final String[] CHILD_KEYS = {"cities", "universities", "colleges", "majors"};
    private static final int CITY = 1, UNIVERSITY = 2, COLLEGE = 3, MAJOR = 4;

    /** A place of the school tree: province, city, university, college or major (level 0 to 4). */
    private static final class Node {
        String id, name;
        Node parent;
        final List<Node> children = new ArrayList<>();
        final List<String> subjectIds = new ArrayList<>();
    }

    private static final class Paper {
        String id, title, img, subjectId, testType, price;
        final List<Question> questions = new ArrayList<>();
    }

    private static final class Question {
        String id, paperId, type, title, answer, analysis, titleImg, analysisImg;
        final List<String> options = new ArrayList<>();
    }

    private static final class User {
        String id, phone, email, pwd, token = "", userName = "", signature = "", icon = "";
        List<String> majors = new ArrayList<>();
        final Set<String> readMessages = new HashSet<>();
    }

    /** One sitting of a user on a paper; lastDate is its key, the time it was opened. */
    private static final class Session {
        String id, userId, paperId, lastDate;
        int indexQ = 1;
        boolean finished;
        final Map<String, Answer> answers = new HashMap<>();
    }

    private static final class Answer {
        String myAnswer, img, date;
        Boolean right; // null for written answers, which are not judged
    }

    private static final class Ticket {
        String id, userId, name;
        int num;
        LocalDate start, end;
    }

    /** A wrong answer or a collected question of a user. */
    private static final class Mark {
        String id, userId, questionId, answer, date;
    }

    private static final class Order {
        String no, userId, paperId;
        boolean paid;
    }

    // Seeded data
    private final LocalDate examDate;
    private final List<String> ticketNames = new ArrayList<>();
    private final Map<String, String> subjects = new LinkedHashMap<>();
    private final List<Map<String, Node>> levels = new ArrayList<>();
    private final Map<String, Paper> papers = new LinkedHashMap<>();
    private final Map<String, Question> questions = new HashMap<>();
    private final List<JSONObject> news = new ArrayList<>();
    private final List<JSONObject> messages = new ArrayList<>();
    // Records made by the calls
    private final Map<String, User> users = new LinkedHashMap<>();
    private final List<Session> sessions = new ArrayList<>();
    private final List<Ticket> tickets = new ArrayList<>();
    private final List<Mark> wrongs = new ArrayList<>();
    private final List<Mark> collections = new ArrayList<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Map<String, LocalDate>> bought = new HashMap<>(); // userId -> paperId -> day
    private final Map<String, byte[]> uploads = new HashMap<>();
    private int lastId;

    Backend(Path seedFile) throws IOException, JSONException {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(seedFile), StandardCharsets.UTF_8));
        examDate = LocalDate.parse(seed.getString("examDate"));
        JSONArray names = seed.getJSONArray("ticketNames");
        for (int i = 0; i < names.length(); i++) ticketNames.add(names.getString(i));
        JSONArray subs = seed.getJSONArray("subjects");
        for (int i = 0; i < subs.length(); i++) {
            subjects.put(subs.getJSONObject(i).getString("id"), subs.getJSONObject(i).getString("name"));
        }
        for (int i = 0; i <= MAJOR; i++) levels.add(new LinkedHashMap<>());
        loadPlaces(seed.getJSONArray("provinces"), 0, null);
        JSONArray ps = seed.getJSONArray("papers");
        int questionId = 0;
        for (int i = 0; i < ps.length(); i++) {
            JSONObject o = ps.getJSONObject(i);
            Paper p = new Paper();
            p.id = o.getString("id");
            p.title = o.getString("title");
            p.img = o.optString("img");
            p.subjectId = o.getString("subjectId");
            p.testType = o.optString("testType");
            p.price = o.getString("price");
            JSONArray qs = o.getJSONArray("questions");
            for (int j = 0; j < qs.length(); j++) {
                JSONObject qo = qs.getJSONObject(j);
                Question q = new Question();
                q.id = String.valueOf(++questionId);
                q.paperId = p.id;
                q.type = qo.getString("type");
                q.title = qo.getString("title");
                q.answer = qo.getString("answer");
                q.analysis = qo.optString("analysis");
                q.titleImg = qo.optString("titleImg");
                q.analysisImg = qo.optString("analysisImg");
                JSONArray opts = qo.optJSONArray("options");
                for (int k = 0; opts != null && k < opts.length(); k++) q.options.add(opts.getString(k));
                p.questions.add(q);
                questions.put(q.id, q);
            }
            papers.put(p.id, p);
        }
        JSONArray ns = seed.getJSONArray("news");
        for (int i = 0; i < ns.length(); i++) news.add(0, ns.getJSONObject(i)); // newest first
        JSONArray ms = seed.getJSONArray("messages");
        for (int i = 0; i < ms.length(); i++) messages.add(0, ms.getJSONObject(i));
    }

    private void loadPlaces(JSONArray arr, int level, Node parent) throws JSONException {
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.getJSONObject(i);
            Node n = new Node();
            n.id = o.getString("id");
            n.name = o.getString("name");
            n.parent = parent;
            if (parent != null) parent.children.add(n);
            levels.get(level).put(n.id, n);
            if (level < MAJOR) {
                loadPlaces(o.getJSONArray(CHILD_KEYS[level]), level + 1, n);
            } else {
                JSONArray subs = o.getJSONArray("subjects");
                for (int k = 0; k < subs.length(); k++) n.subjectIds.add(subs.getString(k));
            }
        }
    }

    /** Answers one call; route is the path after "GraduateService/". Null for an unknown route. */
    synchronized JSONObject call(String route, Map<String, String> p, Map<String, byte[]> files)
            throws JSONException {
        switch (route) {
            case "system/loginYZ.do": return login(p);
            case "system/TestGetCode": return ok(); // the SMS code is only logged
            case "member/sendemil.do": return sendEmail(p);
            case "system/enroll": return enroll(p);
            case "system/changePassword.do": return changePassword(p);
            case "system/checkToken.do": return checkToken(p);
            case "system/getProvinceList.do": return provinces();
            case "system/choiceCity.do": return children(p, "provinceId", 0);
            case "system/choiceUniversity": return children(p, "cityId", CITY);
            case "system/choiceCollege": return children(p, "universityId", UNIVERSITY);
            case "system/choiceMajor": return majors(p);
            case "system/choiceSubject": return subjectsOf(p);
            case "system/saveMyDream.do": return saveDream(p);
            case "system/getMyDream.do": return getDream(p);
            case "system/myMajor.do": return myMajors(p);
            case "system/countDown.do": return countDown(p);
            case "system/news.do": return newsList();
            case "system/theNews.do": return oneNews(p);
            case "system/TestPaper.do": return papers(p, false);
            case "system/recommendTest.do": return papers(p, true);
            case "system/myTestPaper.do": return myPapers(p);
            case "system/forFree.do": return openPaper(p);
            case "system/answer.do": return answer(p, files);
            case "system/lastItem.do": return stepBack(p);
            case "system/collect.do": return collect(p);
            case "system/wrongTitle.do": return markList(p, wrongs, "wrongId");
            case "system/oneError.do": return oneMark(s(p, "wrongId"), wrongs);
            case "system/deleteError.do": return deleteMark(s(p, "wrongId"), wrongs);
            case "system/MyCollection.do": return markList(p, collections, "collectionId");
            case "system/OneCollection.do": return oneMark(s(p, "collectionId"), collections);
            case "system/deleteCollection.do": return deleteMark(s(p, "collectionId"), collections);
            case "system/answerCount.do": return answerCount(p);
            case "system/answerHistory.do": return history(p);
            case "system/historyDetails.do": return historyDetails(p);
            case "system/getPersonalData.do": return personalData(p);
            case "system/savePersonalData.do": return savePersonalData(p, files);
            case "system/buyPaper.do": return priceAndTickets(p);
            case "system/payForTest.do": return payForTest(p);
            case "system/payByTicket.do": return payByTicket(p);
            case "system/ticketDetails.do": return ticketList(p);
            case "system/myMessage.do": return messageList(p);
            case "system/.do": return unreadOrRead(p);
            default: return null;
        }
    }

    /** An uploaded picture, or null. */
    synchronized byte[] upload(String name) {
        return uploads.get(name);
    }

    /** Gives a user one usable ticket (for tests; the app has no call for it). Returns its ticketId. */
    synchronized String addTicket(String userId, String ticketName) {
        if (!users.containsKey(userId)) throw new IllegalArgumentException("no user " + userId);
        String name = ticketName == null || ticketName.isEmpty() ? ticketNames.get(0) : ticketName;
        for (Ticket t : tickets) {
            if (t.userId.equals(userId) && t.name.equals(name) && usable(t)) {
                t.num++;
                return t.id;
            }
        }
        Ticket t = new Ticket();
        t.id = newId();
        t.userId = userId;
        t.name = name;
        t.num = 1;
        t.start = LocalDate.now();
        t.end = t.start.plusYears(1);
        tickets.add(t);
        return t.id;
    }

    // ---- accounts

    private JSONObject login(Map<String, String> p) throws JSONException {
        String name = s(p, "loginName");
        for (User u : users.values()) {
            if (!name.isEmpty() && (name.equals(u.phone) || name.equals(u.email)) && u.pwd.equals(s(p, "pwd"))) {
                u.token = UUID.randomUUID().toString().replace("-", "");
                return ok().put("userId", u.id).put("token", u.token).put("ifDream", u.majors.isEmpty() ? 0 : 1);
            }
        }
        return fail(101, "用户名或密码错误");
    }

    private JSONObject sendEmail(Map<String, String> p) throws JSONException {
        for (User u : users.values()) {
            if (!u.email.isEmpty() && u.email.equals(s(p, "email"))) return ok().put("pwd", u.pwd);
        }
        return fail(101, "该邮箱未注册");
    }

    private JSONObject enroll(Map<String, String> p) throws JSONException {
        String phone = s(p, "phoneNumber"), email = s(p, "email"), pwd = s(p, "pwd");
        if (phone.isEmpty() || pwd.isEmpty()) return fail(103, "手机号和密码不能为空");
        for (User u : users.values()) if (phone.equals(u.phone)) return fail(101, "该手机号已注册");
        for (User u : users.values()) {
            if (!email.isEmpty() && email.equals(u.email)) return fail(102, "该邮箱已注册");
        }
        User u = new User();
        u.id = newId();
        u.phone = phone;
        u.email = email;
        u.pwd = pwd;
        users.put(u.id, u);
        return ok().put("userId", u.id);
    }

    private JSONObject changePassword(Map<String, String> p) throws JSONException {
        User u = users.get(s(p, "userId"));
        if (u == null || !u.pwd.equals(s(p, "oldPwd"))) return fail(101, "原密码错误");
        if (s(p, "newPwd").isEmpty()) return fail(102, "新密码不能为空");
        u.pwd = s(p, "newPwd");
        return ok();
    }

    private JSONObject checkToken(Map<String, String> p) throws JSONException {
        User u = users.get(s(p, "userId"));
        boolean valid = u != null && !u.token.isEmpty() && u.token.equals(s(p, "token"));
        return valid ? ok() : fail(101, "账号已在别处登录");
    }

    // ---- school choice

    private JSONObject provinces() throws JSONException {
        JSONArray rows = new JSONArray();
        for (Node prov : levels.get(0).values()) {
            JSONArray cities = new JSONArray();
            for (Node c : prov.children) cities.put(row("cityId", c.id, "cityName", c.name));
            rows.put(row("provinceId", prov.id, "provinceName", prov.name, "cityArray", cities));
        }
        return ok().put("results", rows);
    }

    /** Lists the children of the place sent under key; level is the level of that place. */
    private JSONObject children(Map<String, String> p, String key, int level) throws JSONException {
        String[][] names = {{"cityId", "city"}, {"universityId", "universityName"}, {"collegeId", "collegeName"}};
        JSONArray rows = new JSONArray();
        Node n = levels.get(level).get(s(p, key));
        for (Node c : n == null ? new ArrayList<Node>() : n.children) {
            rows.put(row(names[level][0], c.id, names[level][1], c.name));
        }
        return ok().put("results", rows);
    }

    private JSONObject majors(Map<String, String> p) throws JSONException {
        String collegeId = s(p, "collegeId");
        JSONArray rows = new JSONArray();
        for (Node m : levels.get(MAJOR).values()) {
            if (collegeId.isEmpty() || m.parent.id.equals(collegeId)) {
                rows.put(row("collegeMajorId", m.id, "majorName", m.name));
            }
        }
        return ok().put("results", rows);
    }

    private JSONObject subjectsOf(Map<String, String> p) throws JSONException {
        Node m = levels.get(MAJOR).get(s(p, "collegeMajorId"));
        return ok().put("results", m == null ? new JSONArray() : subjectRows(m));
    }

    private JSONArray subjectRows(Node major) throws JSONException {
        JSONArray rows = new JSONArray();
        for (String id : major.subjectIds) rows.put(row("subjectId", id, "subjectName", subjects.get(id)));
        return rows;
    }

    private JSONObject saveDream(Map<String, String> p) throws JSONException {
        User u = users.get(s(p, "userId"));
        if (u == null) return fail(101, "用户不存在");
        List<String> chosen = new ArrayList<>();
        for (String id : s(p, "collegeMajorId").split(",")) {
            if (levels.get(MAJOR).containsKey(id.trim()) && !chosen.contains(id.trim())) chosen.add(id.trim());
        }
        if (chosen.isEmpty()) return fail(102, "请选择专业");
        u.majors = chosen;
        return ok();
    }

    private JSONObject getDream(Map<String, String> p) throws JSONException {
        User u = users.get(s(p, "userId"));
        if (u == null || u.majors.isEmpty()) return fail(101, "尚未选择院校专业");
        JSONArray rows = new JSONArray();
        for (String id : u.majors) {
            Node m = levels.get(MAJOR).get(id), col = m.parent, uni = col.parent, city = uni.parent, prov = city.parent;
            rows.put(row("province", prov.name, "city", city.name, "university", uni.name, "college", col.name,
                    "provinceId", prov.id, "cityId", city.id, "universityId", uni.id, "collegeId", col.id,
                    "major", m.name, "collegeMajorId", m.id));
        }
        return ok().put("results", rows);
    }

    private JSONObject myMajors(Map<String, String> p) throws JSONException {
        User u = users.get(s(p, "userId"));
        if (u == null) return fail(101, "用户不存在");
        JSONArray rows = new JSONArray();
        for (String id : u.majors) {
            Node m = levels.get(MAJOR).get(id);
            rows.put(row("collegeMajorId", m.id, "majorName", m.name, "subjectArr", subjectRows(m)));
        }
        return ok().put("results", rows);
    }

    // ---- home, news, messages

    private JSONObject countDown(Map<String, String> p) throws JSONException {
        String userId = s(p, "userId");
        int sheets = 0, wrongCount = 0;
        for (Session s : sessions) if (s.userId.equals(userId) && !s.answers.isEmpty()) sheets++;
        for (Mark w : wrongs) if (w.userId.equals(userId)) wrongCount++;
        long days = Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(), examDate));
        return ok().put("totle", sheets).put("wrongNum", wrongCount).put("countDown", (int) days);
    }

    private JSONObject newsList() throws JSONException {
        JSONArray rows = new JSONArray();
        for (JSONObject n : news) rows.put(newsRow(n));
        return ok().put("results", rows);
    }

    private JSONObject oneNews(Map<String, String> p) throws JSONException {
        for (JSONObject n : news) {
            if (n.getString("id").equals(s(p, "newsId"))) {
                n.put("scanNumber", n.getInt("scanNumber") + 1);
                return ok().put("results", new JSONArray().put(newsRow(n).put("content", n.getString("content"))));
            }
        }
        return fail(101, "资讯不存在");
    }

    private static JSONObject newsRow(JSONObject n) throws JSONException {
        return row("newsId", n.getString("id"), "img", n.getString("img"), "title", n.getString("title"),
                "scanNumber", String.valueOf(n.getInt("scanNumber")), "createDate", n.getString("createDate"));
    }

    private JSONObject messageList(Map<String, String> p) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject m : messages) {
            rows.add(row("messageId", m.getString("id"), "title", m.getString("title"),
                    "content", m.getString("content"), "createDate", m.getString("createDate")));
        }
        return page(rows, p);
    }

    /** userId alone: 100 when the user has an unread message; with messageId: marks it read. */
    private JSONObject unreadOrRead(Map<String, String> p) throws JSONException {
        User u = users.get(s(p, "userId"));
        String messageId = s(p, "messageId");
        if (u == null) return fail(101, "用户不存在");
        for (JSONObject m : messages) {
            String id = m.getString("id");
            if (messageId.isEmpty() && !u.readMessages.contains(id)) return ok();
            if (id.equals(messageId)) {
                u.readMessages.add(id);
                return ok();
            }
        }
        return messageId.isEmpty() ? fail(102, "没有未读消息") : fail(103, "消息不存在");
    }

    // ---- papers

    private JSONObject papers(Map<String, String> p, boolean filtered) throws JSONException {
        String userId = s(p, "userId"), type = s(p, "testType"), subjectId = s(p, "subjectId");
        List<JSONObject> rows = new ArrayList<>();
        for (Paper paper : papers.values()) {
            if (filtered && !type.isEmpty() && !type.equals(paper.testType)) continue;
            if (filtered && !subjectId.isEmpty() && !subjectId.equals(paper.subjectId)) continue;
            rows.add(row("paperId", paper.id, "title", paper.title, "img", paper.img,
                    "isBought", isBought(userId, paper.id) ? 1 : 0));
        }
        return page(rows, p);
    }

    /** The user's bought papers; each place sent narrows them to subjects taught under it. */
    private JSONObject myPapers(Map<String, String> p) throws JSONException {
        String[] keys = {"cityId", "universityId", "collegeId", "majorId"};
        List<JSONObject> rows = new ArrayList<>();
        Map<String, LocalDate> mine = bought.getOrDefault(s(p, "userId"), new HashMap<>());
        for (Paper paper : papers.values()) {
            if (!mine.containsKey(paper.id)) continue;
            boolean keep = s(p, "subjectId").isEmpty() || s(p, "subjectId").equals(paper.subjectId);
            for (int i = 0; i < keys.length && keep; i++) {
                String id = s(p, keys[i]);
                keep = id.isEmpty() || teaches(levels.get(CITY + i).get(id), paper.subjectId);
            }
            if (keep) {
                rows.add(row("paperId", paper.id, "title", paper.title, "img", paper.img,
                        "endDate", mine.get(paper.id).plusYears(1).toString()));
            }
        }
        return page(rows, p);
    }

    private static boolean teaches(Node n, String subjectId) {
        if (n == null) return false;
        if (n.subjectIds.contains(subjectId)) return true;
        for (Node c : n.children) if (teaches(c, subjectId)) return true;
        return false;
    }

    private boolean isBought(String userId, String paperId) {
        return bought.containsKey(userId) && bought.get(userId).containsKey(paperId);
    }

    // ---- answering

    /** Opens the user's unfinished sitting on the paper, or a new one from createDate. */
    private JSONObject openPaper(Map<String, String> p) throws JSONException {
        User u = users.get(s(p, "userId"));
        Paper paper = papers.get(s(p, "paperId"));
        if (u == null) return fail(101, "用户不存在");
        if (paper == null) return fail(102, "试卷不存在");
        Session s = session(u, paper, "");
        if (s == null) s = newSession(u, paper, s(p, "createDate"));
        JSONArray rows = new JSONArray();
        for (Question q : paper.questions) {
            Answer a = s.answers.get(q.id);
            rows.put(questionRow(q).put("myAnswer", a == null ? "" : a.myAnswer)
                    .put("collected", findMark(collections, u.id, q.id) == null ? "0" : "1"));
        }
        return ok().put("lastDate", s.lastDate).put("indexQ", s.indexQ).put("results", rows);
    }

    private JSONObject answer(Map<String, String> p, Map<String, byte[]> files) throws JSONException {
        User u = users.get(s(p, "userId"));
        Paper paper = papers.get(s(p, "paperId"));
        Question q = questions.get(s(p, "questionId"));
        if (u == null) return fail(101, "用户不存在");
        if (paper == null || q == null || !q.paperId.equals(paper.id)) return fail(102, "试题不存在");
        int pos = paper.questions.indexOf(q);
        if (pos >= FREE_QUESTIONS && !isBought(u.id, paper.id)) return fail(103, "购买后才可继续答题");
        Session s = session(u, paper, s(p, "lastDate"));
        if (s == null) s = newSession(u, paper, s(p, "lastDate").isEmpty() ? s(p, "createDate") : s(p, "lastDate"));
        Answer a = new Answer();
        a.myAnswer = p.getOrDefault("myAnswer", "");
        a.right = judge(q, a.myAnswer);
        a.date = now();
        a.img = "";
        byte[] img = files.get("Img0");
        if (img != null && img.length > 0) {
            a.img = "answer" + newId() + ".jpg";
            uploads.put(a.img, img);
        }
        s.answers.put(q.id, a);
        if (Boolean.FALSE.equals(a.right)) {
            Mark w = findMark(wrongs, u.id, q.id);
            if (w == null) w = addMark(wrongs, u.id, q.id);
            w.answer = a.myAnswer.trim();
            w.date = a.date;
        }
        s.indexQ = pos + 2; // 1-based position of the next question
        if (pos == paper.questions.size() - 1) s.finished = true;
        return ok().put("isTrue", a.right == null ? "" : a.right ? "1" : "0");
    }

    private JSONObject stepBack(Map<String, String> p) throws JSONException {
        User u = users.get(s(p, "userId"));
        Paper paper = papers.get(s(p, "paperId"));
        Session s = u == null || paper == null ? null : session(u, paper, s(p, "lastDate"));
        if (s == null) return fail(101, "没有答题记录");
        s.indexQ = Math.max(1, s.indexQ - 1);
        return ok();
    }

    /** Judges types 1-3 in the app's format: "A", "A,C" (letters, any order), "1" true / "0" false. */
    private static Boolean judge(Question q, String answer) {
        switch (q.type) {
            case "1":
            case "2": return !letters(answer).isEmpty() && letters(answer).equals(letters(q.answer));
            case "3": return answer.trim().equals(q.answer);
            default: return null;
        }
    }

    private static String letters(String s) {
        StringBuilder b = new StringBuilder();
        for (char c = 'A'; c <= 'Z'; c++) if (s.toUpperCase().indexOf(c) >= 0) b.append(c);
        return b.toString();
    }

    /**
     * The user's sitting on the paper keyed by lastDate (the newest, as dates have whole seconds),
     * else the unfinished one, else null.
     */
    private Session session(User u, Paper paper, String lastDate) {
        Session open = null, dated = null;
        for (Session s : sessions) {
            if (!s.userId.equals(u.id) || !s.paperId.equals(paper.id)) continue;
            if (!lastDate.isEmpty() && s.lastDate.equals(lastDate)) dated = s;
            else if (!s.finished) open = s;
        }
        return dated != null ? dated : open;
    }

    private Session newSession(User u, Paper paper, String createDate) {
        Session s = new Session();
        s.id = newId();
        s.userId = u.id;
        s.paperId = paper.id;
        s.lastDate = createDate.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d") ? createDate : now();
        sessions.add(s);
        return s;
    }

    private JSONObject questionRow(Question q) throws JSONException {
        JSONArray select = new JSONArray();
        for (int i = 0; i < q.options.size(); i++) {
            select.put(row("select", String.valueOf((char) ('A' + i)), "content", q.options.get(i)));
        }
        return row("questionId", q.id, "type", q.type, "typeName", TYPE_NAMES[Integer.parseInt(q.type)],
                "title", q.title, "selectArr", select, "answer", q.answer, "analyzeAnswer", q.analysis,
                "titleImg", q.titleImg, "analysisImg", q.analysisImg);
    }

    private JSONObject answerCount(Map<String, String> p) throws JSONException {
        int total = 0, right = 0;
        for (Session s : sessions) {
            if (!s.userId.equals(s(p, "userId"))) continue;
            for (Answer a : s.answers.values()) {
                if (a.right != null) total++;
                if (Boolean.TRUE.equals(a.right)) right++;
            }
        }
        return ok().put("totle", String.valueOf(total)).put("trueTotle", String.valueOf(right));
    }

    /** The user's sittings with answers, newest first; a date "yyyy-MM-dd" keeps those answered that day. */
    private JSONObject history(Map<String, String> p) throws JSONException {
        String date = s(p, "date");
        boolean all = !date.matches("\\d{4}-\\d\\d-\\d\\d");
        List<JSONObject> rows = new ArrayList<>();
        for (int i = sessions.size() - 1; i >= 0; i--) {
            Session s = sessions.get(i);
            boolean onDay = all;
            for (Answer a : s.answers.values()) onDay |= a.date.startsWith(date);
            if (s.userId.equals(s(p, "userId")) && !s.answers.isEmpty() && onDay) rows.add(historyRow(s));
        }
        return page(rows, p);
    }

    private JSONObject historyRow(Session s) throws JSONException {
        int right = 0, wrong = 0;
        for (Answer a : s.answers.values()) {
            if (Boolean.TRUE.equals(a.right)) right++;
            if (Boolean.FALSE.equals(a.right)) wrong++;
        }
        Paper paper = papers.get(s.paperId);
        return row("historyId", s.id, "paperId", paper.id, "title", paper.title, "createDate", s.lastDate,
                "questionNum", paper.questions.size(), "totle", s.answers.size(), "trueTotle", right,
                "wrongTotle", wrong);
    }

    private JSONObject historyDetails(Map<String, String> p) throws JSONException {
        Session s = null;
        for (Session x : sessions) if (x.id.equals(s(p, "historyId")) && x.userId.equals(s(p, "userId"))) s = x;
        if (s == null) return fail(101, "答题记录不存在");
        List<JSONObject> rows = new ArrayList<>();
        for (Question q : papers.get(s.paperId).questions) {
            Answer a = s.answers.get(q.id);
            if (a == null) continue;
            rows.add(questionRow(q).put("myAnswer", a.myAnswer).put("img", a.img)
                    .put("isTrue", a.right == null ? "" : a.right ? "1" : "0"));
        }
        JSONObject head = historyRow(s), reply = page(rows, p);
        for (String key : new String[] {"paperId", "title", "createDate", "questionNum", "totle", "trueTotle"}) {
            reply.put(key, head.get(key));
        }
        return reply.put("wrongTotle", head.get("wrongTotle"));
    }

    // ---- wrongs and collections

    private JSONObject collect(Map<String, String> p) throws JSONException {
        User u = users.get(s(p, "userId"));
        Question q = questions.get(s(p, "questionId"));
        if (u == null) return fail(101, "用户不存在");
        if (q == null) return fail(102, "试题不存在");
        Mark c = findMark(collections, u.id, q.id);
        if (c != null) collections.remove(c);
        else addMark(collections, u.id, q.id).date = now();
        return ok().put("collected", c == null ? "1" : "0");
    }

    private JSONObject markList(Map<String, String> p, List<Mark> marks, String idKey) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (int i = marks.size() - 1; i >= 0; i--) {
            Mark m = marks.get(i);
            if (!m.userId.equals(s(p, "userId"))) continue;
            Question q = questions.get(m.questionId);
            JSONObject r = row(idKey, m.id, "questionId", q.id, "title", q.title, "createDate", m.date);
            if (marks == wrongs) r.put("testPaperId", q.paperId).put("isBought", isBought(m.userId, q.paperId) ? 1 : 0);
            rows.add(r);
        }
        return page(rows, p);
    }

    /** One wrong (yourAnswer, correctAnswer) or one collected question (answer), at top level. */
    private JSONObject oneMark(String id, List<Mark> marks) throws JSONException {
        for (Mark m : marks) {
            if (!m.id.equals(id)) continue;
            Question q = questions.get(m.questionId);
            StringBuilder title = new StringBuilder(q.title);
            for (int i = 0; i < q.options.size(); i++) {
                title.append('\n').append((char) ('A' + i)).append('.').append(q.options.get(i));
            }
            JSONObject r = ok().put("title", title.toString()).put("titleImg", q.titleImg)
                    .put("analyze", q.analysis).put("analysisImg", q.analysisImg);
            if (marks == wrongs) {
                return r.put("yourAnswer", shown(q, m.answer)).put("correctAnswer", shown(q, q.answer));
            }
            return r.put("answer", shown(q, q.answer));
        }
        return fail(101, "记录不存在");
    }

    private static String shown(Question q, String answer) {
        if (!"3".equals(q.type)) return answer;
        return "1".equals(answer) ? "对" : "0".equals(answer) ? "错" : answer;
    }

    private JSONObject deleteMark(String id, List<Mark> marks) throws JSONException {
        for (Mark m : marks) {
            if (m.id.equals(id)) {
                marks.remove(m);
                return ok();
            }
        }
        return fail(101, "记录不存在");
    }

    private Mark findMark(List<Mark> marks, String userId, String questionId) {
        for (Mark m : marks) if (m.userId.equals(userId) && m.questionId.equals(questionId)) return m;
        return null;
    }

    private Mark addMark(List<Mark> marks, String userId, String questionId) {
        Mark m = new Mark();
        m.id = newId();
        m.userId = userId;
        m.questionId = questionId;
        marks.add(m);
        return m;
    }

    // ---- profile

    private JSONObject personalData(Map<String, String> p) throws JSONException {
        User u = users.get(s(p, "userId"));
        if (u == null) return fail(101, "用户不存在");
        int count = 0;
        for (Ticket t : tickets) if (t.userId.equals(u.id) && usable(t)) count += t.num;
        return ok().put("results", new JSONArray().put(row("icon", u.icon, "userName", u.userName,
                "signature", u.signature, "ticketCount", count)));
    }

    private JSONObject savePersonalData(Map<String, String> p, Map<String, byte[]> files) throws JSONException {
        User u = users.get(s(p, "userId"));
        if (u == null) return fail(101, "用户不存在");
        if (p.containsKey("userName")) u.userName = s(p, "userName");
        if (p.containsKey("signature")) u.signature = s(p, "signature");
        byte[] img = files.get("Img0");
        if (img != null && img.length > 0) {
            u.icon = "icon" + newId() + ".jpg";
            uploads.put(u.icon, img);
        }
        return ok();
    }

    // ---- buying

    private JSONObject priceAndTickets(Map<String, String> p) throws JSONException {
        Paper paper = papers.get(s(p, "testPaperId"));
        if (paper == null) return fail(102, "试卷不存在");
        JSONArray rows = ticketRows(s(p, "userId"));
        JSONObject reply = rows.length() == 0 ? fail(101, "没有兑换券") : ok();
        return reply.put("price", paper.price).put("results", rows);
    }

    private JSONObject ticketList(Map<String, String> p) throws JSONException {
        if (!users.containsKey(s(p, "userId"))) return fail(101, "用户不存在");
        return ok().put("results", ticketRows(s(p, "userId")));
    }

    private JSONArray ticketRows(String userId) throws JSONException {
        JSONArray rows = new JSONArray();
        for (Ticket t : tickets) {
            if (!t.userId.equals(userId)) continue;
            rows.put(row("ticketId", t.id, "ticketName", t.name, "ticketNum", t.num, "startDate", t.start.toString(),
                    "endDate", t.end.toString(), "state", usable(t) ? 1 : 0));
        }
        return rows;
    }

    private static boolean usable(Ticket t) {
        return t.num > 0 && !LocalDate.now().isAfter(t.end);
    }

    /** Makes an order; only payByTicket.do confirms one here (Alipay and WeChat never do). */
    private JSONObject payForTest(Map<String, String> p) throws JSONException {
        User u = users.get(s(p, "userId"));
        Paper paper = papers.get(s(p, "testPaperId"));
        if (u == null || paper == null) return fail(102, "用户或试卷不存在");
        if (isBought(u.id, paper.id)) return fail(101, "已购买");
        if (!s(p, "payType").matches("[123]")) return fail(103, "支付方式无效");
        Order o = new Order();
        o.no = "KYD" + LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")) + newId();
        o.userId = u.id;
        o.paperId = paper.id;
        orders.put(o.no, o);
        return ok().put("orderNo", o.no).put("subjectName", subjects.get(paper.subjectId));
    }

    private JSONObject payByTicket(Map<String, String> p) throws JSONException {
        User u = users.get(s(p, "userId"));
        Paper paper = papers.get(s(p, "testPaperId"));
        Order o = orders.get(s(p, "out_trade_no"));
        if (u == null || paper == null) return fail(102, "用户或试卷不存在");
        if (isBought(u.id, paper.id)) return fail(101, "已购买");
        if (o == null || o.paid || !o.userId.equals(u.id) || !o.paperId.equals(paper.id)) {
            return fail(103, "订单无效");
        }
        for (Ticket t : tickets) {
            if (t.id.equals(s(p, "ticketId")) && t.userId.equals(u.id) && usable(t)) {
                t.num--;
                o.paid = true;
                bought.computeIfAbsent(u.id, k -> new HashMap<>()).put(paper.id, LocalDate.now());
                return ok();
            }
        }
        return fail(104, "兑换券不可用");
    }

    // ---- helpers

    private String newId() {
        return String.valueOf(++lastId);
    }

    private static String now() {
        return LocalDateTime.now().format(TIME);
    }

    private static String s(Map<String, String> p, String key) {
        String v = p.get(key);
        return v == null ? "" : v.trim();
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("code", 100);
    }

    private static JSONObject fail(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    /** A JSON object from key, value pairs. */
    private static JSONObject row(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1]);
        return o;
    }

    /** Page "page" (from 1) of pageSize rows (default 10). */
    private static JSONObject page(List<JSONObject> rows, Map<String, String> p) throws JSONException {
        long size = number(s(p, "pageSize"), 10), page = number(s(p, "page"), 1);
        JSONArray out = new JSONArray();
        for (long i = (page - 1) * size; i < Math.min(rows.size(), page * size); i++) out.put(rows.get((int) i));
        return ok().put("results", out);
    }

    private static long number(String s, long fallback) {
        try {
            long n = Long.parseLong(s);
            return n < 1 || n > 100000 ? fallback : n;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
