// Backend stand-in for the aquarium app: a plain in-memory replacement for the app's server (which
// can't be had). It answers only the actions the app calls; nothing is persisted and there is no admin.
package backend;

import static backend.Actions.fail;
import static backend.Actions.list;
import static backend.Actions.ok;
import static backend.Actions.one;
import static backend.State.obj;
import static backend.State.str;

import backend.State.Ad;
import backend.State.Message;
import backend.State.Question;
import backend.State.User;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Accounts, ads, config and app update, messages and nearby users. */
final class Accounts {
  private Accounts() {}

  static Map<String, Object> handle(String type, Backend.Req r) {
    State s = r.s;
    switch (type) {
      case "SendVerificationCode": {
        String mobile = r.need("Mobile", "手机号不能为空").trim();
        String sendType = r.opt("SendType");
        if (!sendType.equals("1") && !sendType.equals("2")) throw fail("发送类型错误");
        if (sendType.equals("1") && s.users.containsKey(mobile)) throw fail("该手机号已注册");
        if (sendType.equals("2") && !s.users.containsKey(mobile)) throw fail("该手机号未注册");
        String code = String.format("%06d", s.random.nextInt(1000000));
        s.smsCodes.put(mobile, code);
        System.out.println("SMS " + mobile + " " + code);
        return ok("发送成功");
      }
      case "ValidateVerificationCode": {
        String mobile = r.need("Mobile", "手机号不能为空").trim();
        String code = s.smsCodes.get(mobile);
        if (code == null || !code.equals(r.opt("ValidateCode").trim())) throw fail("验证码错误");
        return ok("验证成功");
      }
      case "AddUser": {
        String mobile = r.need("Mobile", "手机号不能为空").trim();
        String password = r.opt("Password");
        if (password.isEmpty()) throw fail("密码不能为空");
        if (s.users.containsKey(mobile)) throw fail("该手机号已注册");
        User u = new User();
        u.id = s.id(); u.mobile = mobile; u.password = password; u.created = State.now();
        s.users.put(mobile, u);
        s.message(u, 1, null, "欢迎加入智鱼", "注册成功，快去添加您的第一台智能设备吧。");
        Question q = s.questions.get(s.questions.size() - 1);
        s.message(u, 1, null, "养鱼须知：" + q.title, q.content);
        return ok("注册成功", list(one(obj("USERID", str(u.id)))));
      }
      case "Login": {
        User u = s.users.get(r.opt("UserName").trim());
        if (u == null || !u.password.equals(r.opt("Password"))) throw fail("用户名或密码错误");
        s.tokens.remove(u.token);
        u.token = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        s.tokens.put(u.token, u);
        locate(u, r.opt("Latitude"), r.opt("Longitude"));
        u.pushId = r.opt("PushID");
        return ok("登录成功", obj("UserInfo", one(json(u))));
      }
      case "ForgetPassword": {
        User u = s.users.get(r.need("Mobile", "手机号不能为空").trim());
        if (u == null) throw fail("该手机号未注册");
        u.password = r.need("Password", "密码不能为空");
        return ok("密码修改成功");
      }
      case "ModifyPassword": {
        User u = r.me();
        if (!u.password.equals(r.opt("oldPassword"))) throw fail("旧密码错误");
        u.password = r.need("newPassword", "新密码不能为空");
        return ok("密码修改成功");
      }
      case "UpdateUserInfo":
        return updateUser(r, r.me());
      case "GetAd":
        return ads(s, r.opt("adtype").trim());
      case "AppStart":
        return ads(s, "2");
      case "GetConfigInfo": {
        String value = s.config.get(r.opt("configType"));
        if (value == null) throw fail("配置不存在");
        return ok("获取成功", list(one(obj("ConfigValue", value))));
      }
      case "AppAutoUpdate":
        r.me();
        return ok("获取成功", list(one(s.appVersion)));
      case "GetMessage":
        return messages(r, r.me());
      case "GetNearByUser":
        return nearby(r, r.me());
      default:
        return null;
    }
  }

  static Map<String, Object> json(User u) {
    return obj("USERID", str(u.id), "USERNAME", u.mobile, "MOBILE", u.mobile, "NICKNAME", u.nick,
        "REALNAME", u.realName, "EMAIL", u.email, "PHOTOURL", u.photo, "CREATETIME", u.created,
        "TOKENID", u.token);
  }

  /** Ads of one type: 1 is the home banner, 2 the launch splash. */
  private static Map<String, Object> ads(State s, String type) {
    List<Map<String, Object>> out = new ArrayList<>();
    for (Ad a : s.ads) {
      if (a.adType.equals(type)) out.add(obj("TITLE", a.title, "IMGURL", a.image, "LINKURL", a.link,
          "LINKTYPE", a.linkType, "SOURCEID", str(a.id)));
    }
    return ok("获取成功", list(out));
  }

  /** Every key present sets its field, even to ""; PhotoContent "" clears the photo. */
  private static Map<String, Object> updateUser(Backend.Req r, User u) {
    State s = r.s;
    if (r.has("Mobile")) {
      String mobile = r.need("Mobile", "手机号不能为空").trim();
      User other = s.users.get(mobile);
      if (other != null && other != u) throw fail("该手机号已被使用");
      s.users.remove(u.mobile);
      u.mobile = mobile;
      s.users.put(mobile, u);
    }
    if (r.has("Password")) u.password = r.need("Password", "密码不能为空");
    if (r.has("NickName")) u.nick = r.get("NickName");
    if (r.has("RealName")) u.realName = r.get("RealName");
    if (r.has("Email")) u.email = r.get("Email");
    if (r.has("PhotoContent")) u.photo = r.opt("PhotoContent").isEmpty() ? "" : s.upload(image(r.get("PhotoContent")));
    return ok("修改成功", list(one(json(u))));
  }

  /** The bytes of a Base64 picture (line breaks allowed), refused unless they decode to an image. */
  static byte[] image(String base64) {
    try {
      byte[] bytes = Base64.getMimeDecoder().decode(base64.replace(' ', '+'));
      if (State.read(bytes) == null) throw fail("图片格式错误");
      return bytes;
    } catch (IllegalArgumentException e) {
      throw fail("图片格式错误");
    }
  }

  /** Keeps a location only if both parts parse and it is not the 0,0 a phone reports before its first fix. */
  private static void locate(User u, String lat, String lng) {
    try {
      double la = Double.parseDouble(lat.trim()), lo = Double.parseDouble(lng.trim());
      if (la != 0 || lo != 0) { u.lat = la; u.lng = lo; }
    } catch (NumberFormatException ignored) {
      // no usable fix in this request
    }
  }

  private static Map<String, Object> messages(Backend.Req r, User u) {
    int type = r.num("msgType", -1);
    String source = r.opt("sourceID").trim();
    List<Map<String, Object>> out = new ArrayList<>();
    for (int i = r.s.messages.size() - 1; i >= 0; i--) {
      Message m = r.s.messages.get(i);
      if (m.userId != u.id || (type != -1 && m.type != type)) continue;
      if (!source.isEmpty() && (m.deviceId == null || !source.equals(str(m.deviceId)))) continue;
      out.add(obj("ROWNUM", str(out.size() + 1), "ID", str(m.id), "TITLE", m.title,
          "EQUIPMENTNAME", m.device, "SENDTIME", m.sent, "THUMBNAIL", m.thumb, "MSGDETAILURL", m.page,
          "MSGTYPE", str(m.type), "SOURCEID", m.deviceId == null ? "" : str(m.deviceId)));
    }
    return ok("获取成功", Actions.paged(out, r.num("pageIndex", 1), 10));
  }

  /** Other users with a stored location, nearest first; DISTANCE in metres from the caller's fix. */
  private static Map<String, Object> nearby(Backend.Req r, User me) {
    locate(me, r.opt("latitude"), r.opt("longitude"));
    final List<User> others = new ArrayList<>();
    for (User u : r.s.users.values()) if (u != me && u.lat != null) others.add(u);
    if (me.lat != null) others.sort(Comparator.comparingDouble(u -> metres(me, u)));
    List<Map<String, Object>> out = new ArrayList<>();
    for (User u : others) {
      out.add(obj("USERID", str(u.id), "USERNAME", State.displayName(u),
          "DISTANCE", me.lat == null ? "" : str(Math.round(metres(me, u))),
          "PHOTOURL", u.photo.isEmpty() ? r.s.defaultAvatar : u.photo, "LONGITUDE", u.lng, "LATITUDE", u.lat));
    }
    return ok("获取成功", list(out));
  }

  private static double metres(User a, User b) {
    double p1 = Math.toRadians(a.lat), p2 = Math.toRadians(b.lat);
    double dp = p2 - p1, dl = Math.toRadians(b.lng - a.lng);
    double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
    return 6371000 * 2 * Math.asin(Math.min(1, Math.sqrt(h)));
  }
}
