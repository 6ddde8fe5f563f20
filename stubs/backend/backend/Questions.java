// Backend stand-in for the aquarium app: a plain in-memory replacement for the app's server (which
// can't be had). It answers only the actions the app calls; nothing is persisted and there is no admin.
package backend;

import static backend.Actions.fail;
import static backend.Actions.list;
import static backend.Actions.ok;
import static backend.Actions.one;
import static backend.State.obj;
import static backend.State.str;

import backend.State.Comment;
import backend.State.Question;
import backend.State.User;
import java.util.ArrayList;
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
          for (Question q : s.questions) if (q.type == t.getKey()) items.add(item(s, q));
          groups.add(obj("TYPE", str(t.getKey()), "TYPENAME", t.getValue(), "ChildList", items));
        }
        return ok("获取成功", list(groups));
      }
      case "GetFishQuestionByCondition": {
        r.me();
        String keyword = r.opt("keyword").trim().toLowerCase();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Question q : s.questions) {
          if (!keyword.isEmpty() && (q.title.toLowerCase().contains(keyword)
              || q.content.toLowerCase().contains(keyword))) out.add(item(s, q));
        }
        return ok(out.isEmpty() ? "没有搜索结果" : "获取成功", list(out));
      }
      case "GetFishQuestionInfo": {
        User u = r.me();
        Question q = question(s, r.get("questiontid"));
        Map<String, Object> d = item(s, q);
        d.remove("QUESTIONID");
        d.put("CREATETIME", q.created);
        d.put("FAVORITESTATUS", favorite(s, u, q) == null ? 0 : 1);
        d.put("WEBURL", q.page);
        return ok("获取成功", list(one(d)));
      }
      case "AddComment": {
        User u = r.me();
        Question q = question(s, r.get("questionid"));
        Comment c = new Comment();
        c.content = r.need("content", "评论内容不能为空");
        if (!r.opt("ParentID").trim().isEmpty()) {
          Comment parent = comment(s, r.get("ParentID"));
          if (parent.questionId != q.id) throw fail("评论不存在");
          c.parentId = parent.id;
          c.sync = r.opt("isSyncPublish").equals("1");
        }
        c.id = s.id(); c.questionId = q.id; c.user = u; c.created = State.now();
        s.comments.add(c);
        return ok(c.parentId == null ? "评论成功" : "回复成功");
      }
      case "GetCommentList": {
        r.me();
        Question q = question(s, r.get("questiontid"));
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = s.comments.size() - 1; i >= 0; i--) {
          Comment c = s.comments.get(i);
          if (c.questionId == q.id && (c.parentId == null || c.sync)) out.add(json(s, c, out.size() + 1));
        }
        return ok("获取成功", Actions.paged(out, r.num("PageIndex", 1), 10));
      }
      case "AddCommentLike": {
        User u = r.me();
        Comment c = comment(s, r.get("commentID"));
        if (c.likers.contains(u.id)) throw fail("您已经赞过了");
        c.likers.add(u.id);
        return ok("点赞成功");
      }
      case "AddFavorite": {
        User u = r.me();
        Question q = question(s, r.get("QuestionID"));
        int[] f = favorite(s, u, q);
        if (f != null) {
          s.favorites.remove(f);
          return ok("取消收藏");
        }
        s.favorites.add(new int[] {s.id(), u.id, q.id});
        return ok("收藏成功");
      }
      case "GetFavorite": {
        User u = r.me();
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = s.favorites.size() - 1; i >= 0; i--) {
          int[] f = s.favorites.get(i);
          if (f[1] != u.id) continue;
          Map<String, Object> m = item(s, question(s, str(f[2])));
          m.put("ID", str(f[0]));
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

  private static Map<String, Object> item(State s, Question q) {
    int count = 0;
    for (Comment c : s.comments) if (c.questionId == q.id) count++;
    return obj("ID", str(q.id), "QUESTIONID", str(q.id), "TYPE", str(q.type),
        "TITLE", q.title, "CONTENT", q.content, "THUMBNAIL", q.thumb, "CREATEUSER", q.author,
        "COMMENTCOUNT", str(count));
  }

  private static Map<String, Object> json(State s, Comment c, int row) {
    int replies = 0;
    for (Comment o : s.comments) if (o.parentId != null && o.parentId == c.id) replies++;
    return obj("ID", str(c.id), "QuestionID", str(c.questionId),
        "UserID", str(c.user.id), "Content", c.content, "CreateTime", c.created,
        "LikeCount", str(c.likers.size()), "ParentID", c.parentId == null ? "" : str(c.parentId),
        "TimeRemark", "", "ReplyCount", str(replies), "NickName", c.user.nick,
        "PhotoUrl", c.user.photo, "ROWSTAT", str(row));
  }

  private static Question question(State s, String id) {
    for (Question q : s.questions) if (str(q.id).equals(id == null ? "" : id.trim())) return q;
    throw fail("问题不存在");
  }

  private static Comment comment(State s, String id) {
    for (Comment c : s.comments) if (str(c.id).equals(id == null ? "" : id.trim())) return c;
    throw fail("评论不存在");
  }

  private static int[] favorite(State s, User u, Question q) {
    for (int[] f : s.favorites) if (f[1] == u.id && f[2] == q.id) return f;
    return null;
  }
}
