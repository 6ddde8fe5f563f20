// Backend stand-in for the aquarium app: a plain in-memory replacement for the app's server (which
// can't be had). It answers only the actions the app calls; nothing is persisted and there is no admin.
package backend;

import static backend.Actions.fail;
import static backend.Actions.list;
import static backend.Actions.ok;
import static backend.Actions.one;
import static backend.State.obj;
import static backend.State.str;

import backend.State.Record;
import backend.State.User;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The black/white calculator. A photo's black share is its opaque pixels with luminance below 128, the
 * white share the rest. A result stays a draft until AddCalculateRecord; saved results of the current
 * month are ranked by white share.
 */
final class BlackWhite {
  private BlackWhite() {}

  static Map<String, Object> handle(String type, Backend.Req r) {
    State s = r.s;
    switch (type) {
      case "CalBlackWhite": {
        User u = r.me();
        byte[] bytes = Accounts.image(r.need("photoContent", "图片不能为空"));
        BufferedImage img = State.read(bytes);
        BufferedImage bw = new BufferedImage(img.getWidth(), img.getHeight(), BufferedImage.TYPE_INT_RGB);
        Record rec = new Record();
        for (int y = 0; y < img.getHeight(); y++) {
          for (int x = 0; x < img.getWidth(); x++) {
            int p = img.getRGB(x, y);
            if ((p >>> 24) == 0) continue; // the transparent corners of a round crop are no part of the photo
            double lum = 0.299 * (p >> 16 & 255) + 0.587 * (p >> 8 & 255) + 0.114 * (p & 255);
            boolean black = lum < 128;
            if (black) rec.black++; else rec.white++;
            bw.setRGB(x, y, black ? 0x000000 : 0xFFFFFF);
          }
        }
        rec.id = s.id(); rec.user = u; rec.created = State.now();
        rec.original = s.upload(bytes);
        rec.processed = s.upload(State.png(bw));
        rec.share = s.page("share-" + rec.id, "我的皇冠黑白颜值达到" + rate(false, rec),
            "黑 " + rate(true, rec) + "，白 " + rate(false, rec) + "。");
        s.records.add(rec);
        return ok("计算成功", list(one(json(s, rec))));
      }
      case "AddCalculateRecord": {
        Record rec = own(s, r.me(), r.id("recordid", "记录不存在"));
        rec.saved = true;
        return ok("保存成功");
      }
      case "GetCalculateRecord": {
        User u = r.me();
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = s.records.size() - 1; i >= 0; i--) {
          Record rec = s.records.get(i);
          if (rec.user == u && rec.saved) out.add(json(s, rec));
        }
        return ok("获取成功", Actions.paged(out, r.num("pageIndex", 1), 12));
      }
      case "GetCalculateRecordInfo": {
        User u = r.me();
        int id = r.id("recordID", "记录不存在");
        for (Record rec : s.records) {
          if (rec.id == id && (rec.user == u || rec.saved)) {
            return ok("获取成功", list(one(json(s, rec))));
          }
        }
        throw fail("记录不存在");
      }
      case "GetCalculateRecordRank": {
        r.me();
        List<Map<String, Object>> out = new ArrayList<>();
        for (Record rec : ranking(s)) out.add(json(s, rec));
        return ok("获取成功", Actions.paged(out, r.num("pageIndex", 1), 10));
      }
      case "DelCalculateRecord": {
        User u = r.me();
        List<Integer> ids = r.ids("recordID");
        if (ids.isEmpty()) throw fail("请选择要删除的记录");
        List<Record> gone = new ArrayList<>();
        for (int id : ids) gone.add(own(s, u, id));
        s.records.removeAll(gone);
        return ok("删除成功");
      }
      default:
        return null;
    }
  }

  private static Record own(State s, User u, int id) {
    for (Record rec : s.records) if (rec.id == id && rec.user == u) return rec;
    throw fail("记录不存在");
  }

  /** Saved records created this month, best white share first (earlier record wins a tie). */
  private static List<Record> ranking(State s) {
    String month = State.now().substring(0, 7);
    List<Record> out = new ArrayList<>();
    for (Record rec : s.records) if (rec.saved && rec.created.startsWith(month)) out.add(rec);
    out.sort((a, b) -> a.whiteShare() != b.whiteShare() ? Double.compare(b.whiteShare(), a.whiteShare())
        : Integer.compare(a.id, b.id));
    return out;
  }

  /** Whole percents; the white share is 100 minus the black one so that they always add up. */
  private static String rate(boolean black, Record rec) {
    long total = rec.black + rec.white;
    long blackPercent = total == 0 ? 0 : Math.round(rec.black * 100.0 / total);
    return (black ? blackPercent : total == 0 ? 0 : 100 - blackPercent) + "%";
  }

  private static Map<String, Object> json(State s, Record rec) {
    int at = ranking(s).indexOf(rec); // drafts and older months have no rank
    return obj("ID", str(rec.id), "USERID", str(rec.user.id),
        "ORIGINALIMAGEURL", rec.original, "NEWIMAGEURL", rec.processed,
        "BLACKCOUNT", str(rec.black), "WHITECOUNT", str(rec.white),
        "BLACKRATE", rate(true, rec), "WHITERATE", rate(false, rec), "CREATETIME", rec.created,
        "RANKNUM", at < 0 ? "" : str(at + 1), "NICKNAME", State.displayName(rec.user), "SHAREURL", rec.share);
  }
}
