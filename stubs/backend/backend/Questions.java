// Backend stand-in for the aquarium app: a plain in-memory replacement for the app's server (which
// can't be had). It answers only the actions the app calls; nothing is persisted and there is no admin.
package backend;

import static backend.Actions.fail;
import static backend.Actions.list;
import static backend.Actions.ok;
import static backend.State.obj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The fish Q&A: questions by category, search, comments with replies and likes, favourites, help. */
final class Questions {
    private Questions() {}

    static Map<String, Object> handle(String type, Backend.Req r) {
        State s = r.s;
        switch (type) {
            case "GetFishQuestion": {
                r.me();
                List<Map<String, Object>> groups = new ArrayList<>();
                for (Map.Entry<Integer, String> t : s.questionTypes.entrySet()) {
                    List<Map<String, Object>> items = new ArrayList<>();
                    for (State.Question q : s.questions) if (q.type == t.getKey()) items.add(item(s, q));
                    groups.add(obj("TYPE", String.valueOf(t.getKey()), "TYPENAME", t.getValue(), "ChildList", items));
                }
                return ok("获取成功", list(groups));
            }
            case "GetFishQuestionByCondition": {
                r.me();
                String keyword = r.opt("keyword").trim().toLowerCase();
                List<Map<String, Object>> out = new ArrayList<>();
                for (State.Question q : s.questions) {
                    if (!keyword.isEmpty() && (q.title.toLowerCase().contains(keyword)
                            || q.content.toLowerCase().contains(keyword))) out.add(item(s, q));
                }
                return ok(out.isEmpty() ? "没有搜索结果" : "获取成功", list(out));
            }
            case "GetFishQuestionInfo": {
                State.User u = r.me();
                State.Question q = question(s, r.get("questiontid"));
                Map<String, Object> d = item(s, q);
                d.remove("QUESTIONID");
                d.put("CREATETIME", q.created);
                d.put("FAVORITESTATUS", favorite(s, u, q) == null ? 0 : 1);
                d.put("WEBURL", q.page);
                return ok("获取成功", list(Collections.singletonList(d)));
            }
            case "AddComment": {
                State.User u = r.me();
                State.Question q = question(s, r.get("questionid"));
                State.Comment c = new State.Comment();
                c.content = r.need("content", "评论内容不能为空");
                if (!r.opt("ParentID").trim().isEmpty()) {
                    State.Comment parent = comment(s, r.get("ParentID"));
                    if (parent.questionId != q.id) throw fail("评论不存在");
                    c.parentId = parent.id;
                    c.sync = r.opt("isSyncPublish").equals("1");
                }
                c.id = s.id(); c.questionId = q.id; c.user = u; c.at = System.currentTimeMillis();
                c.created = State.time(c.at);
                s.comments.add(c);
                return ok(c.parentId == null ? "评论成功" : "回复成功");
            }
            case "GetCommentList": {
                r.me();
                State.Question q = question(s, r.get("questiontid"));
                List<Map<String, Object>> out = new ArrayList<>();
                for (int i = s.comments.size() - 1; i >= 0; i--) {
                    State.Comment c = s.comments.get(i);
                    if (c.questionId == q.id && (c.parentId == null || c.sync)) out.add(json(s, c, out.size() + 1));
                }
                return ok("获取成功", Actions.paged(out, r.num("PageIndex", 1), 10));
            }
            case "AddCommentLike": {
                State.User u = r.me();
                State.Comment c = comment(s, r.get("commentID"));
                if (c.likers.contains(u.id)) throw fail("您已经赞过了");
                c.likers.add(u.id);
                return ok("点赞成功");
            }
            case "AddFavorite": {
                State.User u = r.me();
                State.Question q = question(s, r.get("QuestionID"));
                int[] f = favorite(s, u, q);
                if (f != null) {
                    s.favorites.remove(f);
                    return ok("取消收藏");
                }
                s.favorites.add(new int[] {s.id(), u.id, q.id});
                return ok("收藏成功");
            }
            case "GetFavorite": {
                State.User u = r.me();
                List<Map<String, Object>> out = new ArrayList<>();
                for (int i = s.favorites.size() - 1; i >= 0; i--) {
                    int[] f = s.favorites.get(i);
                    if (f[1] != u.id) continue;
                    Map<String, Object> m = item(s, question(s, String.valueOf(f[2])));
                    m.put("ID", String.valueOf(f[0]));
                    out.add(m);
                }
                return ok("获取成功", list(out));
            }
            case "GetHelpQuestion":
                r.me();
                return ok("获取成功", list(s.help));
            default:
                return null;
        }
    }

    private static Map<String, Object> item(State s, State.Question q) {
        int count = 0;
        for (State.Comment c : s.comments) if (c.questionId == q.id) count++;
        return obj("ID", String.valueOf(q.id), "QUESTIONID", String.valueOf(q.id), "TYPE", String.valueOf(q.type),
                "TITLE", q.title, "CONTENT", q.content, "THUMBNAIL", q.thumb, "CREATEUSER", q.author,
                "COMMENTCOUNT", String.valueOf(count));
    }

    private static Map<String, Object> json(State s, State.Comment c, int row) {
        int replies = 0;
        for (State.Comment o : s.comments) if (o.parentId != null && o.parentId == c.id) replies++;
        long minutes = (System.currentTimeMillis() - c.at) / 60000;
        String remark = minutes < 1 ? "刚刚" : minutes < 60 ? minutes + "分钟前"
                : minutes < 1440 ? minutes / 60 + "小时前" : minutes / 1440 + "天前";
        return obj("ID", String.valueOf(c.id), "QuestionID", String.valueOf(c.questionId),
                "UserID", String.valueOf(c.user.id), "Content", c.content, "CreateTime", c.created,
                "LikeCount", String.valueOf(c.likers.size()), "ParentID", c.parentId == null ? "" : String.valueOf(c.parentId),
                "TimeRemark", remark, "ReplyCount", String.valueOf(replies), "NickName", c.user.nick,
                "PhotoUrl", c.user.photo, "ROWSTAT", String.valueOf(row));
    }

    private static State.Question question(State s, String id) {
        for (State.Question q : s.questions) if (String.valueOf(q.id).equals(id == null ? "" : id.trim())) return q;
        throw fail("问题不存在");
    }

    private static State.Comment comment(State s, String id) {
        for (State.Comment c : s.comments) if (String.valueOf(c.id).equals(id == null ? "" : id.trim())) return c;
        throw fail("评论不存在");
    }

    private static int[] favorite(State s, State.User u, State.Question q) {
        for (int[] f : s.favorites) if (f[1] == u.id && f[2] == q.id) return f;
        return null;
    }
}
