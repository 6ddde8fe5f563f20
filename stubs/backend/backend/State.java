// Backend stand-in for the aquarium app: a plain in-memory replacement for the app's server (which
// can't be had). It answers only the actions the app calls; nothing is persisted and there is no admin.
package backend;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;
import javax.imageio.stream.MemoryCacheImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/** Everything the server knows: the seeded catalogue plus what requests have created since start. */
final class State {
  final String origin;
  final SecureRandom random = new SecureRandom();
  private int nextId = 1000;

  final Map<String, User> users = new LinkedHashMap<>();       // by mobile
  final Map<String, User> tokens = new HashMap<>();
  final Map<String, String> smsCodes = new HashMap<>();         // mobile -> last code sent
  final Map<String, String> config = new HashMap<>();           // configType -> ConfigValue
  final Map<String, Object> appVersion = new LinkedHashMap<>();
  final List<Ad> ads = new ArrayList<>();
  final Map<Integer, String> questionTypes = new LinkedHashMap<>();
  final List<Question> questions = new ArrayList<>();
  final List<Comment> comments = new ArrayList<>();
  final List<int[]> favorites = new ArrayList<>();             // {favouriteId, userId, questionId}
  final List<Map<String, Object>> help = new ArrayList<>();
  final List<Message> messages = new ArrayList<>();
  final List<Record> records = new ArrayList<>();
  final Map<String, String> typeNames = new LinkedHashMap<>();  // equipment type id -> name
  final Map<String, String> typeImages = new HashMap<>();
  final List<Model> models = new ArrayList<>();
  final List<Device> devices = new ArrayList<>();
  final List<Group> groups = new ArrayList<>();
  final List<Mode> modes = new ArrayList<>();
  final List<Scene> scenes = new ArrayList<>();
  final Map<String, byte[]> files = new HashMap<>();            // /upload/<name>
  final Map<String, String> pages = new HashMap<>();            // /page/<name> -> html
  final String defaultAvatar, systemIcon, groupImage;

  static final class User {
    int id; String mobile, password, nick = "", realName = "", email = "", photo = "", created;
    String token = "", pushId = "";
    Double lat, lng;
  }
  static final class Ad { String adType, title, image, linkType, link; int id; }
  static final class Question { int id, type; String title, content, thumb, author, created, page; }
  static final class Comment {
    int id, questionId; Integer parentId; boolean sync; User user; String content, created;
    final List<Integer> likers = new ArrayList<>();
  }
  static final class Message { int id, userId, type; Integer deviceId; String title, device, sent, thumb, page; }
  static final class Record {
    int id; User user; String original, processed, created, share; long black, white; boolean saved;
    double whiteShare() { return black + white == 0 ? 0 : (double) white / (black + white); }
  }
  static final class Model {
    int id; String type, name, code, power, size, portSize, smartCover, image, helpImage, buyUrl, cy, fw;
  }
  static final class Device {
    int id, isOpenWarm = 1, isOpenTimeSet, outputPower, feedInterval, r, g, b, w, isDefault, configType;
    User owner; Model model; String name, mac, wifi, created; Integer modeId;
    String currentTemp = "", indoorTemp = "", outdoorTemp = "", minTemp = "", maxTemp = "", tempSet = "";
    final List<Slot> slots = new ArrayList<>();
    final List<long[]> on = new ArrayList<>();                  // switched-on periods {from, to or -1}
  }
  static final class Slot { int id, r, g, b, w; String start, end, temp = "", name = "", created; }
  static final class Group { int id; User owner; String name; final List<Integer> members = new ArrayList<>(); }
  static final class Mode { int id; String name, thumb, created; final List<Slot> slots = new ArrayList<>(); }
  static final class Scene { int id, r, g, b, w; String title, description, thumb, bigPic, created; }

  State(String origin) {
    this.origin = origin;
    defaultAvatar = image("avatar.png", new Color(0x9E9E9E), 96, 96);
    systemIcon = image("system.png", new Color(0x00838F), 96, 96);
    groupImage = image("group.png", new Color(0x8E24AA), 96, 96);
    seed();
  }

  int id() { return nextId++; }

  static String str(Object o) { return String.valueOf(o); }

  static String now() { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()); }

  static Map<String, Object> obj(Object... kv) {
    Map<String, Object> m = new LinkedHashMap<>();
    for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
    return m;
  }

  User token(String token) { return token == null || token.isEmpty() ? null : tokens.get(token); }

  /** A display name that never exposes the whole phone number. */
  static String displayName(User u) {
    if (!u.nick.isEmpty()) return u.nick;
    String m = u.mobile;
    return m.length() >= 7 ? m.substring(0, 3) + "****" + m.substring(m.length() - 4) : m;
  }

  /** Keeps an uploaded or computed picture (PNG or else JPEG) under /upload/ and returns its URL. */
  String upload(byte[] bytes) {
    boolean png = bytes.length > 3 && bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G';
    String name = "u" + id() + (png ? ".png" : ".jpg");
    files.put(name, bytes);
    return origin + "/upload/" + name;
  }

  static byte[] png(BufferedImage img) {
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out)) { // no temp files
        ImageIO.write(img, "png", stream);
      }
      return out.toByteArray();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }

  /** The decoded picture, or null if the bytes are not one ImageIO can read. */
  static BufferedImage read(byte[] bytes) {
    try { // ImageIO closes the stream itself
      return ImageIO.read(new MemoryCacheImageInputStream(new ByteArrayInputStream(bytes)));
    } catch (IOException e) {
      return null;
    }
  }

  /** A generated placeholder picture: the colour as background with a lighter disc in the middle. */
  String image(String name, Color color, int w, int h) {
    BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
    Graphics2D g = img.createGraphics();
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
    g.setColor(color);
    g.fillRect(0, 0, w, h);
    g.setColor(color.brighter());
    int d = Math.min(w, h) / 2;
    g.fillOval((w - d) / 2, (h - d) / 2, d, d);
    g.dispose();
    files.put(name, png(img));
    return origin + "/upload/" + name;
  }

  String page(String name, String title, String body) {
    pages.put(name, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title)
        + "</title></head><body><h1>" + esc(title) + "</h1><p>" + esc(body) + "</p></body></html>");
    return origin + "/page/" + name;
  }

  private static String esc(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
  }

  Message message(User to, int type, Device device, String title, String body) {
    Message m = new Message();
    m.id = id(); m.userId = to.id; m.type = type; m.title = title; m.sent = now();
    m.deviceId = device == null ? null : device.id;
    m.device = device == null ? "系统消息" : device.name;
    m.thumb = device == null ? systemIcon : device.model.image;
    m.page = page("message-" + m.id, title, body);
    messages.add(m);
    return m;
  }

  // ---- seeded catalogue ----------------------------------------------------------------

  private void seed() {
    String created = now();
    config.put("2", page("agreement", "智鱼用户协议", "本协议是您与智鱼之间关于使用智鱼服务的约定。"));
    config.put("3", page("privacy", "隐私政策", "我们仅收集提供服务所必需的信息。"));
    appVersion.put("AndroidUrl", page("download", "智鱼 2.0.0", "新版本安装包下载页。"));
    appVersion.put("AndroidVersion", "2.0.0");
    appVersion.put("AndroidUpdataRemark", "1. 新增灯光时间模式\n2. 修复已知问题");

    ad("1", "智能加热棒新品上市", new Color(0x1E88E5), "1", page("ad-1", "智能加热棒新品上市", "恒温守护，鱼儿更安心。"));
    ad("1", "水草灯限时优惠", new Color(0x43A047), "0", "");
    ad("2", "智鱼 · 懂鱼的智能鱼缸", new Color(0x00838F), "0", "");

    questionTypes.put(1, "新手入门");
    questionTypes.put(2, "水质管理");
    questionTypes.put(3, "疾病防治");
    question(1, "新缸如何开缸养水？", "新缸先加水开过滤，放入硝化细菌，闷缸七到十天后再少量放鱼。");
    question(1, "每天喂几次鱼合适？", "一般每天一到两次，每次在三分钟内吃完为宜，避免残饵败坏水质。");
    question(2, "换水多少比较合适？", "每周换水三分之一左右，新水需提前晾晒或使用水质稳定剂。");
    question(2, "水温多少度适合热带鱼？", "热带鱼适宜水温二十四到二十八度，使用加热棒保持恒温。");
    question(3, "鱼身上长白点怎么办？", "白点病可将水温缓慢升至三十度，并配合专用药物治疗。");
    question(3, "鱼浮头是什么原因？", "浮头多因缺氧或水质恶化，应加强增氧并及时换水。");

    helpItem("如何添加设备？", "在“我的硬件”点击右上角加号，选择设备型号后按提示配置Wi-Fi。");
    helpItem("设备连接失败怎么办？", "请确认手机连接的是2.4G Wi-Fi，并长按设备按键五秒重置后再试。");
    helpItem("如何修改密码？", "在个人中心点击头像进入个人资料，选择修改密码。");

    typeNames.put("1", "加热棒");
    typeNames.put("2", "水泵");
    typeNames.put("3", "照明灯");
    typeImages.put("1", image("type-1.png", new Color(0xE53935), 96, 96));
    typeImages.put("2", image("type-2.png", new Color(0x1E88E5), 96, 96));
    typeImages.put("3", image("type-3.png", new Color(0xFDD835), 96, 96));
    model(1, "1", "智能加热棒 100W", "FX-H100", "100W", "Φ25×230mm", "G1/2", "有", "0", "0");
    model(2, "1", "智能加热棒 300W", "FX-H300", "300W", "Φ30×320mm", "G3/4", "无", "0", "0");
    model(3, "2", "变频水泵 3000", "FX-P3000", "35W", "120×90×100mm", "Φ20mm", "", "0", "0");
    model(4, "3", "智能水草灯 60cm", "FX-L60", "36W", "600×120×20mm", "DC12V", "", "1", "1");
    model(5, "3", "智能照明灯 30cm", "FX-L30", "18W", "300×120×20mm", "DC12V", "", "0", "0");

    Mode m = mode(1, "日出日落", new Color(0xFF8F00), created);
    slot(m, "06:00", "09:00", 40, 30, 20, 30); slot(m, "09:00", "17:00", 80, 80, 80, 100); slot(m, "17:00", "21:00", 60, 30, 40, 20);
    m = mode(2, "水草增艳", new Color(0x2E7D32), created);
    slot(m, "08:00", "12:00", 70, 90, 60, 70); slot(m, "12:00", "18:00", 90, 100, 80, 90);
    m = mode(3, "观赏模式", new Color(0x1565C0), created);
    slot(m, "10:00", "22:00", 60, 60, 90, 80);
    m = mode(4, "夜间月光", new Color(0x283593), created);
    slot(m, "20:00", "23:00", 0, 10, 40, 0); slot(m, "23:00", "23:59", 0, 0, 15, 0);

    scene("自然光", 80, 80, 80, 100, "接近日光的均衡白光");
    scene("水草增艳", 70, 100, 50, 60, "强化绿色，水草更鲜亮");
    scene("蓝色海洋", 10, 40, 100, 30, "深海般的蓝色氛围");
    scene("日出", 100, 60, 20, 40, "温暖的橙色晨光");
    scene("夕阳", 100, 40, 10, 20, "傍晚的暖红色");
    scene("月光", 10, 20, 60, 0, "夜晚的微弱蓝光");
    scene("热带雨林", 40, 90, 40, 50, "浓郁的森林绿");
    scene("珊瑚礁", 90, 50, 80, 60, "粉紫色的珊瑚色调");
    scene("极光", 30, 100, 90, 20, "青绿色的极光色彩");
  }

  private void ad(String type, String title, Color color, String linkType, String link) {
    Ad a = new Ad();
    a.id = ads.size() + 1; a.adType = type; a.title = title; a.linkType = linkType; a.link = link;
    a.image = image("ad-" + a.id + ".png", color, 640, 240);
    ads.add(a);
  }

  private void question(int type, String title, String content) {
    Question q = new Question();
    q.id = questions.size() + 1; q.type = type; q.title = title; q.content = content;
    q.author = "智鱼小编"; q.created = now();
    q.thumb = image("question-" + q.id + ".png", Color.getHSBColor(q.id / 7f, 0.5f, 0.8f), 160, 120);
    q.page = page("question-" + q.id, title, content);
    questions.add(q);
  }

  private void helpItem(String title, String body) {
    int id = help.size() + 1;
    help.add(obj("ID", str(id), "TITLE", title, "CREATETIME", now(), "CREATEUSER", "智鱼客服",
        "HELPDETAILURL", page("help-" + id, title, body)));
  }

  private void model(int id, String type, String name, String code, String power, String size, String port,
           String cover, String cy, String fw) {
    Model m = new Model();
    m.id = id; m.type = type; m.name = name; m.code = code; m.power = power; m.size = size; m.portSize = port;
    m.smartCover = cover; m.cy = cy; m.fw = fw;
    Color c = Color.getHSBColor(id / 6f, 0.6f, 0.85f);
    m.image = image("model-" + id + ".png", c, 120, 120);
    m.helpImage = image("model-" + id + "-help.png", c.darker(), 360, 240);
    m.buyUrl = page("buy-" + id, name, "型号 " + code + "，功率 " + power + "。");
    models.add(m);
  }

  private Mode mode(int id, String name, Color color, String created) {
    Mode m = new Mode();
    m.id = id; m.name = name; m.created = created;
    m.thumb = image("mode-" + id + ".png", color, 96, 96);
    modes.add(m);
    return m;
  }

  private static void slot(Mode m, String start, String end, int r, int g, int b, int w) {
    Slot s = new Slot();
    s.start = start; s.end = end; s.r = r; s.g = g; s.b = b; s.w = w; s.created = m.created;
    m.slots.add(s);
  }

  private void scene(String title, int r, int g, int b, int w, String description) {
    Scene s = new Scene();
    s.id = scenes.size() + 1; s.title = title; s.r = r; s.g = g; s.b = b; s.w = w;
    s.description = description; s.created = now();
    Color c = new Color(r * 255 / 100, g * 255 / 100, b * 255 / 100);
    s.thumb = image("scene-" + s.id + ".png", c, 96, 96);
    s.bigPic = image("scene-" + s.id + "-big.png", c, 480, 320);
    scenes.add(s);
  }
}
