// Backend stand-in for the aquarium app: a plain in-memory replacement for the app's server (which
// can't be had). It answers only the actions the app calls; nothing is persisted and there is no admin.
package backend;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Routes an action name to its area, and builds the reply shapes they share. */
final class Actions {
  private Actions() {}

  static Map<String, Object> dispatch(Backend.Req r) {
    String type = r.opt("type");
    Map<String, Object> out = Accounts.handle(type, r);
    if (out == null) out = Questions.handle(type, r);
    if (out == null) out = BlackWhite.handle(type, r);
    if (out == null) out = Devices.handle(type, r);
    if (out == null) throw new Backend.Fail("未知的请求类型");
    return out;
  }

  static Map<String, Object> ok(String message) {
    return ok(message, list(new ArrayList<>()));
  }

  static Map<String, Object> ok(String message, Object content) {
    return Backend.reply("success", message, content);
  }

  /** A one-item list. (Gson 2.8.5 cannot write the JDK's immutable lists on a modern JVM.) */
  static List<Object> one(Object item) {
    List<Object> l = new ArrayList<>();
    l.add(item);
    return l;
  }

  /** {"DataInfo":[...]} */
  static Map<String, Object> list(List<?> items) {
    return State.obj("DataInfo", items);
  }

  /** One page of items (pages count from 1) plus its PageInfo; past the end gives an empty DataInfo. */
  static Map<String, Object> paged(List<?> all, int page, int size) {
    int from = Math.max(0, (Math.max(page, 1) - 1) * size);
    List<Object> slice = new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(from + size, all.size())));
    Map<String, Object> content = list(slice);
    content.put("PageInfo", one(State.obj(
        "pageCount", State.str((all.size() + size - 1) / size),
        "recordCount", State.str(all.size()),
        "SearchTime", State.now())));
    return content;
  }

  static Backend.Fail fail(String message) {
    return new Backend.Fail(message);
  }
}
