# Stand-in for the app's own server (not available here): users, SMS codes, tokens, profile, avatars, balance, chat, vision, image-gen, TTS, content files, web-gen pages.
import base64, hashlib, html, json, math, os, re, secrets, ssl, struct, sys, threading, time, zlib
from array import array
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, ".run")
AVATARS = os.path.join(RUN, "avatars")
PHONE = re.compile(r"^1\d{10}$")
LOCK = threading.RLock()
users = {}      # username -> user dict
tokens = {}     # token -> username
sms_codes = {}  # (purpose, phone) -> code
pages = {}      # web-gen id -> html
images = {}     # name -> png bytes


def load(name):
    with open(os.path.join(HERE, name), encoding="utf-8") as f:
        return json.load(f)


class Fail(Exception):
    def __init__(self, status, msg):
        self.status, self.msg = status, msg


def pw_hash(salt, pw):
    return hashlib.sha256((salt + pw).encode()).hexdigest()


def find(pred):
    return next((u for u in users.values() if pred(u)), None)


def auth_answer(u):
    t = secrets.token_hex(16)
    tokens[t] = u["username"]
    return {"token": t, "user": {"username": u["username"], "nickname": u["nickname"]},
            "error": None, "isAdmin": u["role"] == "admin"}


def new_user(username, password, phone, qq, nickname, avatar):
    salt = secrets.token_hex(8)
    u = {"username": username, "salt": salt, "pw": pw_hash(salt, password) if password else None,
         "phone": phone or None, "qq": qq, "nickname": nickname or username, "signature": "",
         "avatar": avatar or "", "role": "user", **load("settings.json")}
    users[username] = u
    return u


def profile(u):
    return {k: u[k] for k in ("username", "nickname", "signature", "avatar", "phone")}


# --- SMS gateway stand-in: the "sent" message is a line in .run/sms.log ---
def send_sms(purpose, phone, code):
    line = f"{purpose} {phone} {code}"
    with open(os.path.join(RUN, "sms.log"), "a", encoding="utf-8") as f:
        f.write(line + "\n")
    print("SMS", line, flush=True)


def take_code(purpose, phone, code):
    if not code or sms_codes.get((purpose, phone)) != str(code):
        raise Fail(400, "验证码错误")
    del sms_codes[(purpose, phone)]


# --- language model stand-in: the reply is built from the last user message and the flags ---
def msg_text(m):
    c = m.get("content")
    if isinstance(c, str):
        return c
    if isinstance(c, list):
        return "".join(p.get("text") or "" for p in c if isinstance(p, dict) and p.get("type") == "text")
    return ""


def last_user(body):
    msgs = [m for m in body.get("messages") or [] if isinstance(m, dict) and m.get("role") == "user"]
    return msgs[-1] if msgs else None, len(msgs)


def model_reply(text, turns, enhanced, search):
    words = [w for w in re.split(r"[\s，。！？、；：,.!?;:]+", text) if w] or [text.strip()]
    head = "、".join(words[:5])
    out = ""
    if enhanced:
        out += f"【深度思考】问题共{len(text)}个字，可拆成{len(words)}个要点：{head}。\n"
    if search:
        hits = int(hashlib.md5(text.encode()).hexdigest()[:4], 16) % 90 + 10
        out += f"【联网搜索】关键词“{head}”，找到约{hits}条相关结果。\n"
    out += f"你说的是“{text.strip()}”。这是本次对话的第{turns}轮，围绕“{words[0]}”来看，"
    out += f"倒过来读是“{text.strip()[::-1]}”。"
    return out


def make_page(text, gen_prompt):
    pid = "".join(secrets.choice("abcdefghijklmnopqrstuvwxyz0123456789") for _ in range(6))
    t = html.escape(text.strip().splitlines()[0][:30])
    items = "".join(f"<li>{html.escape(line)}</li>" for line in text.splitlines() if line.strip())
    meta = f'<meta name="description" content="{html.escape(gen_prompt)}">' if gen_prompt else ""
    pages[pid] = (f'<!DOCTYPE html><html lang="zh"><head><meta charset="utf-8">{meta}<title>{t}</title>'
                  f"</head><body><h1>{t}</h1><ul>{items}</ul>"
                  f"<footer>生成于 {time.strftime('%Y-%m-%d %H:%M:%S')}</footer></body></html>")
    return pid


# --- image helpers ---
def image_info(b):
    if b[:8] == b"\x89PNG\r\n\x1a\n":
        return ("PNG",) + struct.unpack(">II", b[16:24])
    if b[:6] in (b"GIF87a", b"GIF89a"):
        return ("GIF",) + struct.unpack("<HH", b[6:10])
    if b[:4] == b"RIFF" and b[8:12] == b"WEBP":
        kind = b[12:16]
        if kind == b"VP8 ":
            w, h = struct.unpack("<HH", b[26:30])
            return "WEBP", w & 0x3FFF, h & 0x3FFF
        if kind == b"VP8L":
            v = int.from_bytes(b[21:25], "little")
            return "WEBP", (v & 0x3FFF) + 1, ((v >> 14) & 0x3FFF) + 1
        if kind == b"VP8X":
            return "WEBP", int.from_bytes(b[24:27], "little") + 1, int.from_bytes(b[27:30], "little") + 1
    if b[:2] == b"\xff\xd8":
        i = 2
        while i + 9 < len(b):
            if b[i] != 0xFF:
                i += 1
                continue
            mk = b[i + 1]
            if 0xC0 <= mk <= 0xCF and mk not in (0xC4, 0xC8, 0xCC):
                h, w = struct.unpack(">HH", b[i + 5:i + 9])
                return "JPEG", w, h
            if mk in (0xD8, 0x01) or 0xD0 <= mk <= 0xD7 or mk == 0xFF:
                i += 2 if mk != 0xFF else 1
                continue
            i += 2 + struct.unpack(">H", b[i + 2:i + 4])[0]
        return "JPEG", 0, 0
    return None


def data_uri(s):
    m = re.match(r"^data:([\w.+/-]+);base64,(.*)$", s or "", re.S)
    if not m:
        return None, None
    try:
        return m.group(1), base64.b64decode(m.group(2), validate=False)
    except ValueError:
        return None, None


# --- image renderer stand-in: a solid PNG, colour from the prompt's hash ---
def solid_png(w, h, rgb):
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    row = b"\x00" + bytes(rgb) * w
    z = zlib.compressobj(9)
    idat = b"".join(z.compress(row * min(64, h - y)) for y in range(0, h, 64)) + z.flush()
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", idat) + chunk(b"IEND", b""))


def parse_size(s):
    s = str(s or "1024x1024").strip()
    if re.fullmatch(r"[1-4][kK]", s):
        return (int(s[0]) * 1024,) * 2
    m = re.fullmatch(r"(\d+)\s*[xX*]\s*(\d+)", s)
    if m:
        return int(m.group(1)), int(m.group(2))
    m = re.fullmatch(r"(\d+):(\d+)", s)
    if m and int(m.group(1)) and int(m.group(2)):
        a, b = int(m.group(1)), int(m.group(2))
        return (1024, 1024 * b // a) if a >= b else (1024 * a // b, 1024)
    return None


# --- speech engine stand-in: 16-bit mono 24 kHz PCM, pitch from voice_id, 0.08 s per character ---
def tts_pcm(text, voice):
    rate, per = 24000, int(24000 * 0.08)
    base = 150 + int(hashlib.md5(voice.encode()).hexdigest()[:4], 16) % 250
    pcm = array("h")
    for ch in text:
        f = base * (1 + (ord(ch) % 7) * 0.04)
        k = 2 * math.pi * f / rate
        fade = per // 8
        pcm.extend(int(9000 * math.sin(k * i) * min(1, i / fade, (per - i) / fade)) for i in range(per))
    if sys.byteorder != "little":
        pcm.byteswap()
    return pcm.tobytes()


class Handler(BaseHTTPRequestHandler):
    server_version = "StandIn/1"

    def log_message(self, fmt, *args):
        print(f"{self.headers.get('Host', '-') if hasattr(self, 'headers') else '-'} {fmt % args}", flush=True)

    def send(self, status, body, ctype="application/json; charset=utf-8"):
        if not isinstance(body, bytes):
            body = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        try:
            b = json.loads(self.rfile.read(n) or b"{}")
        except ValueError:
            raise Fail(400, "请求格式错误")
        if not isinstance(b, dict):
            raise Fail(400, "请求格式错误")
        return b

    def user(self):
        h = self.headers.get("Authorization", "")
        name = tokens.get(h[7:].strip()) if h.startswith("Bearer ") else None
        if name not in users:
            raise Fail(401, "未登录")
        return users[name]

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def route(self, method):
        path = self.path.split("?")[0]
        try:
            with LOCK:
                if path.startswith("/api/"):
                    fn = getattr(self, (method + "_" + re.sub(r"[/-]", "_", path[5:])).lower(), None)
                    if method == "GET" and path.startswith(("/api/avatars/", "/api/images/")):
                        return self.serve_file(path)
                    if fn is None:
                        raise Fail(404, "接口不存在")
                    return fn()
                if method == "GET" and path.startswith(("/about/", "/download/")):
                    root = os.path.realpath(os.path.join(HERE, "content"))
                    f = os.path.realpath(os.path.join(root, path.lstrip("/")))
                    if f.startswith(root + os.sep) and os.path.isfile(f):
                        with open(f, "rb") as fh:
                            return self.send(200, fh.read(), "text/plain; charset=utf-8")
                if method == "GET" and path.strip("/") in pages:
                    return self.send(200, pages[path.strip("/")].encode(), "text/html; charset=utf-8")
                raise Fail(404, "未找到")
        except Fail as e:
            self.send(e.status, {"error": e.msg})

    def serve_file(self, path):
        name = os.path.basename(path)
        if path.startswith("/api/images/") and name in images:
            return self.send(200, images[name], "image/png")
        f = os.path.join(AVATARS, name)
        if path.startswith("/api/avatars/") and name and os.path.isfile(f):
            with open(f, "rb") as fh:
                data = fh.read()
            kind = (image_info(data) or ("octet-stream",))[0].lower()
            return self.send(200, data, "application/octet-stream" if "octet" in kind else "image/" + kind)
        raise Fail(404, "未找到")

    # ---- auth ----
    def get_auth_captcha_config(self):
        c = load("captcha.json")
        self.send(200, {"prefix": c["prefix"], "scene": c["scene"]})

    def sms(self, purpose):
        b = self.body()
        phone = str(b.get("phone") or "")
        if not str(b.get("captchaVerifyParam") or "").strip():
            raise Fail(400, "请先完成人机验证")
        if not PHONE.match(phone):
            raise Fail(400, "请输入正确手机号")
        known = find(lambda u: u["phone"] == phone) is not None
        if purpose == "reg" and known:
            raise Fail(400, "该手机号已注册")
        if purpose == "login" and not known:
            raise Fail(400, "该手机号未注册")
        code = f"{secrets.randbelow(1000000):06d}"
        sms_codes[(purpose, phone)] = code
        send_sms(purpose, phone, code)
        self.send(200, {"error": None})

    def post_auth_send_reg_sms(self):
        self.sms("reg")

    def post_auth_send_login_sms(self):
        self.sms("login")

    def post_auth_register(self):
        b = self.body()
        name, pw, qq, phone = (str(b.get(k) or "") for k in ("username", "password", "qq", "phone"))
        if not name.strip() or not name.isdigit():
            raise Fail(400, "账号必须是纯数字")
        if len(pw) < 6:
            raise Fail(400, "密码至少6个字符")
        if not qq.strip():
            raise Fail(400, "请先绑定QQ授权")
        if not PHONE.match(phone):
            raise Fail(400, "请输入正确手机号")
        if sms_codes.get(("reg", phone)) != str(b.get("smsCode") or ""):
            raise Fail(400, "验证码错误")
        if name in users:
            raise Fail(400, "账号已存在")
        if find(lambda u: u["phone"] == phone):
            raise Fail(400, "该手机号已注册")
        if find(lambda u: u["qq"] == qq):
            raise Fail(400, "该QQ已绑定其他账号")
        take_code("reg", phone, b.get("smsCode"))
        u = new_user(name, pw, phone, qq, str(b.get("nickname") or ""), str(b.get("avatar") or ""))
        self.send(200, auth_answer(u))

    def post_auth_login(self):
        b = self.body()
        account = str(b.get("account") or "")
        if b.get("smsCode") is not None:
            u = find(lambda u: u["phone"] == account)
            if u is None:
                raise Fail(400, "验证码错误")
            take_code("login", account, b.get("smsCode"))
            return self.send(200, auth_answer(u))
        pw = str(b.get("password") or "")
        u = users.get(account) or find(lambda u: u["phone"] == account)
        if u is None or not u["pw"] or u["pw"] != pw_hash(u["salt"], pw):
            raise Fail(401, "账号或密码错误")
        self.send(200, auth_answer(u))

    def post_auth_qq_login(self):
        b = self.body()
        oid = str(b.get("qqOpenId") or "")
        if not oid.strip() or not str(b.get("accessToken") or "").strip():
            raise Fail(400, "QQ授权信息不完整")
        u = find(lambda u: u["qq"] == oid)
        if u is None:
            name = str(10000000 + secrets.randbelow(90000000))
            while name in users:
                name = str(10000000 + secrets.randbelow(90000000))
            u = new_user(name, None, None, oid, str(b.get("nickname") or "") or "QQ用户", "")
        self.send(200, auth_answer(u))

    # ---- user ----
    def get_user_profile(self):
        self.send(200, profile(self.user()))

    def put_user_profile(self):
        u = self.user()
        b = self.body()
        for k in ("nickname", "signature"):
            if b.get(k) is not None:
                u[k] = str(b[k])
        self.send(200, {"user": profile(u), "error": None})

    def post_user_avatar(self):
        u = self.user()
        mime, data = data_uri(self.body().get("avatar_base64"))
        if not data:
            raise Fail(400, "头像数据无效")
        info = image_info(data)
        ext = info[0].lower() if info else mime.split("/")[-1]
        name = f"{u['username']}_{secrets.token_hex(4)}.{'jpg' if ext == 'jpeg' else ext}"
        os.makedirs(AVATARS, exist_ok=True)
        with open(os.path.join(AVATARS, name), "wb") as f:
            f.write(data)
        u["avatar"] = "https://api.example/api/avatars/" + name
        self.send(200, {"avatar": u["avatar"]})

    def get_user_balance(self):
        u = self.user()
        keys = ("tokens_remaining", "image_gen_remaining", "web_gen_remaining", "role")
        self.send(200, {**{k: u[k] for k in keys}, "banned_until": None})

    # ---- chat / vision / images / speech ----
    def post_chat(self):
        u = self.user()
        b = self.body()
        m, turns = last_user(b)
        text = msg_text(m) if m else ""
        if not text.strip():
            raise Fail(400, "消息为空")
        if b.get("webGen"):
            if u["web_gen_remaining"] <= 0:
                raise Fail(403, "网页生成次数余额不足")
            u["web_gen_remaining"] -= 1
            pid = make_page(text, b.get("genPrompt"))
            reply = f"网页已生成：[预览](http://webgen.example/{pid})"
        else:
            if u["tokens_remaining"] <= 0:
                raise Fail(403, "token余额不足")
            reply = model_reply(text, turns, bool(b.get("enhanced")), bool(b.get("search")))
            u["tokens_remaining"] = max(0, u["tokens_remaining"] - len(reply))
        if not b.get("stream"):
            return self.send(200, {"id": "chat-" + secrets.token_hex(6),
                                   "choices": [{"index": 0, "message": {"role": "assistant", "content": reply}}]})
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.send_header("Cache-Control", "no-cache")
        self.end_headers()
        pieces = re.findall(r"\[预览\]\([^)]*\)|.{1,6}", reply, re.S)
        for p in pieces:
            ev = {"choices": [{"index": 0, "delta": {"content": p}}]}
            self.wfile.write(f"data: {json.dumps(ev, ensure_ascii=False)}\n\n".encode())
            self.wfile.flush()
        self.wfile.write(b"data: [DONE]\n\n")

    def post_vision(self):
        u = self.user()
        m, _ = last_user(self.body())
        parts = m.get("content") if m and isinstance(m.get("content"), list) else []
        urls = [(p.get("image_url") or {}).get("url") for p in parts if isinstance(p, dict) and p.get("type") == "image_url"]
        _, data = data_uri(urls[-1] if urls else None)
        if not data:
            raise Fail(400, "未找到图片")
        info = image_info(data)
        if not info:
            raise Fail(400, "无法识别的图片格式")
        if u["tokens_remaining"] <= 0:
            raise Fail(403, "token余额不足")
        q = msg_text(m).strip() or "请描述这张图片的内容"
        reply = f"这是一张{info[0]}图片，尺寸{info[1]}x{info[2]}像素，共{len(data)}字节。你的问题是“{q}”。"
        u["tokens_remaining"] = max(0, u["tokens_remaining"] - len(reply))
        self.send(200, {"id": "vision-" + secrets.token_hex(6),
                        "choices": [{"index": 0, "message": {"role": "assistant", "content": reply}}]})

    def post_image_gen(self):
        u = self.user()
        b = self.body()
        prompt = str(b.get("prompt") or "").strip()
        if not prompt:
            raise Fail(400, "请输入描述")
        size = parse_size(b.get("size"))
        n = b.get("n") if isinstance(b.get("n"), int) else 1
        if not size or not all(16 <= s <= 4096 for s in size) or not 1 <= n <= 10:
            raise Fail(400, "尺寸或数量无效")
        if u["image_gen_remaining"] < n:
            raise Fail(403, "生图次数余额不足")
        u["image_gen_remaining"] -= n
        digest = hashlib.sha256((prompt + "|" + str(b.get("model") or "")).encode()).digest()
        urls = []
        for i in range(n):
            name = secrets.token_hex(8) + ".png"
            images[name] = solid_png(size[0], size[1], digest[3 * i:3 * i + 3])
            urls.append("https://api.example/api/images/" + name)
        self.send(200, {"urls": urls})

    def post_tts(self):
        self.user()
        b = self.body()
        text = str(b.get("text") or "")
        if not text.strip():
            raise Fail(400, "文本为空")
        self.send(200, tts_pcm(text, str(b.get("voice_id") or "")), "audio/pcm")


def main():
    os.makedirs(RUN, exist_ok=True)
    plain = ThreadingHTTPServer(("0.0.0.0", 80), Handler)
    tls = ThreadingHTTPServer(("0.0.0.0", 443), Handler)
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(os.path.join(RUN, "cert.pem"), os.path.join(RUN, "key.pem"))
    tls.socket = ctx.wrap_socket(tls.socket, server_side=True, do_handshake_on_connect=False)
    threading.Thread(target=plain.serve_forever, daemon=True).start()
    print("stand-in server on :80 (http) and :443 (https)", flush=True)
    tls.serve_forever()


if __name__ == "__main__":
    main()
