/* Stand-in for the native ELS client library ("els", loaded by uniffi.els through JNA) and for the push
 * server behind it, used by tests and tries. It exports the uniffi C ABI of the binding; no network:
 * every answer is computed from the request body. Two extra calls, els_stub_push and els_stub_close,
 * are the server operator's (src/test/java/els/StubServer.kt).
 * Build: gcc -shared -fPIC -pthread -o libels.so els_stub.c */
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

typedef struct { uint64_t capacity; uint64_t len; uint8_t *data; } RustBuffer;
typedef struct { int8_t code; RustBuffer error_buf; } RustCallStatus;
typedef void (*ContinuationCb)(uint64_t data, int8_t poll_result);
typedef void (*FreeCb)(uint64_t handle);
typedef struct {
    void (*on_closed)(uint64_t h, RustBuffer reason, void *out, RustCallStatus *st);
    void (*on_disconnected)(uint64_t h, RustBuffer reason, void *out, RustCallStatus *st);
    void (*on_connecting)(uint64_t h, void *out, RustCallStatus *st);
    void (*on_connected)(uint64_t h, void *out, RustCallStatus *st);
    FreeCb free;
} EventVT;
typedef struct { void (*on_log)(uint64_t, RustBuffer, RustBuffer, RustBuffer, void *, RustCallStatus *); FreeCb free; } LogVT;
typedef struct {
    void (*on_biz_message_received)(uint64_t h, uint32_t id, uint8_t biz, RustBuffer data, RustBuffer mode, void *out, RustCallStatus *st);
    FreeCb free;
} MsgVT;

/* Indices (from 1) of the binding's enums and error variants. */
enum { CONNECTING = 1, CONNECTED, CLOSED };               /* UniElsEvent */
enum { REQUEST = 1, RESPONSE };                           /* UniBizMode */
enum { INVALID_ARGUMENT = 1, CONNECTION };                /* UniElsException */
static const char *close_reasons[] = { "CLOSED_BY_USER", "KICKED_OUT", "BLACK_DEVICE_ID", "INVALID_DEVICE_ID" };

typedef struct {
    int refs, state, push_on, has_event, has_msg;
    uint64_t event_cb, msg_cb;
    uint32_t next_id;
} Conn;

static const EventVT *event_vt;
static const LogVT *log_vt;
static const MsgVT *msg_vt;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
static pthread_mutex_t push_mu = PTHREAD_MUTEX_INITIALIZER;
static Conn *current;              /* the client the server talks to: the last one that connected */
static uint32_t push_id, push_seq;  /* the pushed message awaiting its reply */
static char *reply;
static int reply_len;

/* ---- buffers (big-endian inside) ---- */
static RustBuffer buf_new(uint64_t n) { RustBuffer b = { n, n, calloc(1, n ? n : 1) }; return b; }
static void put32(uint8_t *p, uint32_t v) { p[0] = v >> 24; p[1] = v >> 16; p[2] = v >> 8; p[3] = v; }
static uint32_t get32(const uint8_t *p) { return (uint32_t)p[0] << 24 | p[1] << 16 | p[2] << 8 | p[3]; }
static RustBuffer enum_buf(int index) { RustBuffer b = buf_new(4); put32(b.data, index); return b; }
static RustBuffer raw_buf(const char *s) { RustBuffer b = buf_new(strlen(s)); memcpy(b.data, s, b.len); return b; }
/* prefix byte(s) (0..1, e.g. Option's tag) + i32 length + bytes: a String in a record, bytes, Option<bytes> */
static RustBuffer len_buf(int tag, const char *s, size_t n) {
    RustBuffer b = buf_new((tag >= 0) + 4 + n);
    uint8_t *p = b.data;
    if (tag >= 0) *p++ = tag;
    put32(p, n);
    memcpy(p + 4, s, n);
    return b;
}
static RustBuffer err_buf(int variant, const char *msg) {
    size_t n = strlen(msg);
    RustBuffer b = buf_new(8 + n);
    put32(b.data, variant);
    put32(b.data + 4, n);
    memcpy(b.data + 8, msg, n);
    return b;
}

RustBuffer ffi_els_rustbuffer_alloc(uint64_t size, RustCallStatus *st) { (void)st; return buf_new(size); }
void ffi_els_rustbuffer_free(RustBuffer b, RustCallStatus *st) { (void)st; free(b.data); }
uint32_t ffi_els_uniffi_contract_version(void) { return 26; }
void uniffi_els_fn_init_callback_vtable_unieventcallback(const EventVT *vt) { event_vt = vt; }
void uniffi_els_fn_init_callback_vtable_unilogcallback(const LogVT *vt) { log_vt = vt; }
void uniffi_els_fn_init_callback_vtable_unimsgcallback(const MsgVT *vt) { msg_vt = vt; }

/* Runs a callback's status check: code 2 means the Kotlin method threw; its message is ours to free. */
static void check(RustCallStatus *st) {
    if (st->code == 2) {
        fprintf(stderr, "els stand-in: callback failed: %.*s\n", (int)st->error_buf.len, (char *)st->error_buf.data);
        free(st->error_buf.data);
    }
}

/* ---- connections ---- */
static void conn_release(Conn *c) {
    pthread_mutex_lock(&mu);
    int last = --c->refs == 0;
    if (last && current == c) current = NULL;
    pthread_mutex_unlock(&mu);
    if (!last) return;
    if (c->has_event) event_vt->free(c->event_cb);
    if (c->has_msg) msg_vt->free(c->msg_cb);
    free(c);
}

void *uniffi_els_fn_constructor_unielsconnection_build_connection(RustBuffer host, int64_t app_key, int8_t is_ios,
        RustBuffer device_id, RustBuffer app_version, RustBuffer bundle_id, RustBuffer os_version, RustBuffer network_type,
        RustBuffer app_secret, RustBuffer brand, RustBuffer model, int32_t log_level, uint32_t connect_timeout,
        RustBuffer wrapper_version, RustCallStatus *st) {
    (void)is_ios; (void)log_level; (void)connect_timeout;
    const char *err = host.len == 0 ? "host is empty" : app_secret.len == 0 ? "app secret is empty"
                    : app_key <= 0 ? "app key must be positive" : NULL;
    RustBuffer args[] = { host, device_id, app_version, bundle_id, os_version, network_type, app_secret, brand, model, wrapper_version };
    for (size_t i = 0; i < sizeof args / sizeof *args; i++) free(args[i].data);
    if (err) {
        st->code = 1;
        st->error_buf = err_buf(INVALID_ARGUMENT, err);
        return NULL;
    }
    Conn *c = calloc(1, sizeof *c);
    c->refs = 1;
    c->state = CONNECTING;
    c->push_on = 1;
    c->next_id = 1;
    return c;
}

void *uniffi_els_fn_clone_unielsconnection(void *p, RustCallStatus *st) {
    (void)st;
    pthread_mutex_lock(&mu);
    ((Conn *)p)->refs++;
    pthread_mutex_unlock(&mu);
    return p;
}

void uniffi_els_fn_free_unielsconnection(void *p, RustCallStatus *st) { (void)st; conn_release(p); }

static void run_thread(void *(*fn)(void *), void *arg, int join) {
    pthread_t t;
    pthread_create(&t, NULL, fn, arg);
    if (join) pthread_join(t, NULL); else pthread_detach(t);
}

/* ---- futures: every method's result is there at once, so a poll is answered READY at once ---- */
typedef struct { int8_t code; RustBuffer err; uint32_t u32; RustBuffer rb; } Future;
typedef struct { ContinuationCb cb; uint64_t data; } Wake;

static void *wake_thread(void *p) {
    Wake *w = p;
    w->cb(w->data, 0);
    free(w);
    return NULL;
}
/* Answered from a thread of its own, as an async runtime wakes a task: so a call made inside a callback
 * never gets a callback nested in that one (JNA then fails to detach the thread). */
static void fut_poll(uint64_t h, ContinuationCb cb, uint64_t data) {
    (void)h;
    Wake *w = malloc(sizeof *w);
    w->cb = cb;
    w->data = data;
    run_thread(wake_thread, w, 0);
}
static void complete(uint64_t h, RustCallStatus *st) {
    Future *f = (Future *)(uintptr_t)h;
    if (f->code) {
        st->code = f->code;
        st->error_buf = f->err;
        f->err.data = NULL;
    }
}
static void fut_free(uint64_t h) {
    Future *f = (Future *)(uintptr_t)h;
    free(f->err.data);
    free(f->rb.data);
    free(f);
}
void ffi_els_rust_future_poll_void(uint64_t h, ContinuationCb cb, uint64_t d) { fut_poll(h, cb, d); }
void ffi_els_rust_future_poll_u32(uint64_t h, ContinuationCb cb, uint64_t d) { fut_poll(h, cb, d); }
void ffi_els_rust_future_poll_rust_buffer(uint64_t h, ContinuationCb cb, uint64_t d) { fut_poll(h, cb, d); }
void ffi_els_rust_future_complete_void(uint64_t h, RustCallStatus *st) { complete(h, st); }
uint32_t ffi_els_rust_future_complete_u32(uint64_t h, RustCallStatus *st) {
    complete(h, st);
    return ((Future *)(uintptr_t)h)->u32;
}
RustBuffer ffi_els_rust_future_complete_rust_buffer(uint64_t h, RustCallStatus *st) {
    Future *f = (Future *)(uintptr_t)h;
    RustBuffer empty = { 0, 0, NULL }, b = f->code ? empty : f->rb;
    complete(h, st);
    f->rb.data = NULL;
    return b;
}
void ffi_els_rust_future_free_void(uint64_t h) { fut_free(h); }
void ffi_els_rust_future_free_u32(uint64_t h) { fut_free(h); }
void ffi_els_rust_future_free_rust_buffer(uint64_t h) { fut_free(h); }

/* Starts a method's future; fails it with a Connection error when the connection isn't open. */
static Future *start(Conn *c, int need_open) {
    Future *f = calloc(1, sizeof *f);
    pthread_mutex_lock(&mu);
    int open = c->state == CONNECTED;
    pthread_mutex_unlock(&mu);
    if (need_open && !open) {
        f->code = 1;
        f->err = err_buf(CONNECTION, "connection is not open");
    }
    return f;
}
/* The method owned the clone it was given: release it and hand out the future. */
static uint64_t done(Conn *c, Future *f) { conn_release(c); return (uint64_t)(uintptr_t)f; }

/* Event thread: the client connects. It owns one reference to the connection. */
static void *connect_thread(void *p) {
    Conn *c = p;
    char out[8];
    RustCallStatus st = { 0 };
    event_vt->on_connecting(c->event_cb, out, &st);
    check(&st);
    pthread_mutex_lock(&mu);
    int go = c->state == CONNECTING;
    if (go) { c->state = CONNECTED; current = c; }
    pthread_mutex_unlock(&mu);
    if (go) {
        RustCallStatus st2 = { 0 };
        event_vt->on_connected(c->event_cb, out, &st2);
        check(&st2);
    }
    conn_release(c);
    return NULL;
}

/* Stores a callback handle, handing back the one it replaces. */
static void set_handle(int *has, uint64_t *slot, uint64_t h, FreeCb free_cb) {
    pthread_mutex_lock(&mu);
    int had = *has;
    uint64_t old = *slot;
    *has = 1;
    *slot = h;
    pthread_mutex_unlock(&mu);
    if (had) free_cb(old);
}

uint64_t uniffi_els_fn_method_unielsconnection_set_uni_event_call_back(void *p, uint64_t handle) {
    Conn *c = p;
    set_handle(&c->has_event, &c->event_cb, handle, event_vt->free);
    run_thread(connect_thread, c, 0);   /* the thread takes over this call's clone */
    return (uint64_t)(uintptr_t)calloc(1, sizeof(Future));
}

uint64_t uniffi_els_fn_method_unielsconnection_set_uni_msg_call_back(void *p, uint64_t handle) {
    Conn *c = p;
    set_handle(&c->has_msg, &c->msg_cb, handle, msg_vt->free);
    return done(c, start(c, 0));
}

/* Closes the connection with a reason (an index of close_reasons, from 1); the event callback hears it. */
static void close_conn(Conn *c, int reason, const char *disconnect_reason) {
    pthread_mutex_lock(&mu);
    int was_open = c->state != CLOSED && c->has_event;
    c->state = CLOSED;
    pthread_mutex_unlock(&mu);
    if (!was_open) return;
    char out[8];
    if (disconnect_reason) {
        RustCallStatus st = { 0 };
        event_vt->on_disconnected(c->event_cb, len_buf(-1, disconnect_reason, strlen(disconnect_reason)), out, &st);
        check(&st);
    }
    RustCallStatus st = { 0 };
    event_vt->on_closed(c->event_cb, enum_buf(reason), out, &st);
    check(&st);
}

uint64_t uniffi_els_fn_method_unielsconnection_disconnect(void *p) {
    close_conn(p, 1, NULL);
    return done(p, start(p, 0));
}

uint64_t uniffi_els_fn_method_unielsconnection_gen_message_id(void *p) {
    Conn *c = p;
    Future *f = start(c, 0);
    pthread_mutex_lock(&mu);
    f->u32 = c->next_id++;
    pthread_mutex_unlock(&mu);
    return done(c, f);
}

uint64_t uniffi_els_fn_method_unielsconnection_query_current_event(void *p) {
    Conn *c = p;
    Future *f = start(c, 0);
    pthread_mutex_lock(&mu);
    f->rb = enum_buf(c->state);
    pthread_mutex_unlock(&mu);
    return done(c, f);
}

uint64_t uniffi_els_fn_method_unielsconnection_report_app_event(void *p, RustBuffer event_type, uint32_t write_timeout) {
    (void)write_timeout;
    free(event_type.data);
    return done(p, start(p, 1));
}

uint64_t uniffi_els_fn_method_unielsconnection_send_ack(void *p, uint8_t biz_id, uint32_t message_id, uint32_t write_timeout) {
    (void)biz_id; (void)message_id; (void)write_timeout;
    return done(p, start(p, 1));
}

uint64_t uniffi_els_fn_method_unielsconnection_send_ping(void *p, uint32_t write_timeout, uint32_t read_timeout) {
    (void)write_timeout; (void)read_timeout;
    return done(p, start(p, 1));
}

/* ---- the server ---- */

/* Copies the string value of "name" in a flat JSON object into out ("" when absent). */
static void json_str(const char *json, const char *name, char *out, size_t cap) {
    char key[64];
    snprintf(key, sizeof key, "\"%s\"", name);
    const char *p = strstr(json, key);
    size_t n = 0;
    if (p) {
        p += strlen(key);
        while (*p == ' ' || *p == ':') p++;
        if (*p++ == '"')
            for (; *p && *p != '"' && n + 1 < cap; p++) out[n++] = *p == '\\' && p[1] ? *++p : *p;
    }
    out[n] = 0;
}

static uint64_t fnv1a(uint64_t h, const char *s) {
    for (; *s; s++) h = (h ^ (uint8_t)*s) * 1099511628211ULL;
    return h;
}

/* The server's answer to a request: bizId 4 register / enablePush / disablePush, 3 token report, 2 ack. */
static void answer(Conn *c, int biz, const char *body, char *out, size_t cap) {
    char cmd[32], a[128], b[128];
    json_str(body, "cmd", cmd, sizeof cmd);
    json_str(body, "api", a, sizeof a);
    if (biz == 4 && !strcmp(cmd, "register")) {
        json_str(body, "appKey", a, sizeof a);
        json_str(body, "utdid", b, sizeof b);
        snprintf(out, cap, "{\"resultCode\":\"success\",\"deviceId\":\"%016llx\"}",
                 (unsigned long long)fnv1a(fnv1a(14695981039346656037ULL, a), b));
    } else if (biz == 4 && (!strcmp(cmd, "enablePush") || !strcmp(cmd, "disablePush"))) {
        pthread_mutex_lock(&mu);
        c->push_on = cmd[0] == 'e';
        pthread_mutex_unlock(&mu);
        snprintf(out, cap, "{\"resultCode\":\"success\"}");
    } else if (biz == 3 || (biz == 2 && !strcmp(a, "agooReport"))) {
        snprintf(out, cap, "{\"resultCode\":\"success\"}");
    } else {
        snprintf(out, cap, "{\"resultCode\":\"UNKNOWN_COMMAND\"}");
    }
}

uint64_t uniffi_els_fn_method_unielsconnection_send_biz_message(void *p, uint8_t biz_id, RustBuffer data,
        RustBuffer serialize_alg, RustBuffer biz_mode, uint32_t msg_id, uint32_t write_timeout, uint32_t read_timeout) {
    (void)write_timeout; (void)read_timeout;
    Conn *c = p;
    uint32_t n = data.len >= 4 ? get32(data.data) : 0;
    char *body = calloc(1, n + 1);
    memcpy(body, data.data + 4, n);
    int mode = biz_mode.len >= 4 ? (int)get32(biz_mode.data) : REQUEST;
    free(data.data);
    free(serialize_alg.data);
    free(biz_mode.data);
    Future *f = start(c, 1);
    if (!f->code && mode == RESPONSE) {
        /* The client's reply to a pushed message: kept for els_stub_push; nothing comes back. */
        pthread_mutex_lock(&mu);
        if (msg_id == push_id && !reply) {
            reply = body;
            reply_len = n;
            body = NULL;
            pthread_cond_broadcast(&cv);
        }
        pthread_mutex_unlock(&mu);
        f->rb = buf_new(1);   /* None */
    } else if (!f->code) {
        char out[512];
        answer(c, biz_id, body, out, sizeof out);
        f->rb = len_buf(1, out, strlen(out));
    }
    free(body);
    return done(c, f);
}

/* ---- server operator calls ---- */
typedef struct { Conn *c; uint32_t id; char *body; int len; int reason; } Job;

static void *deliver_thread(void *p) {
    Job *j = p;
    char out[8];
    RustCallStatus st = { 0 };
    msg_vt->on_biz_message_received(j->c->msg_cb, j->id, 1, len_buf(-1, j->body, j->len), raw_buf("request"), out, &st);
    check(&st);
    conn_release(j->c);
    free(j->body);
    free(j);
    return NULL;
}

/* Pushes body as a biz message (service id 1, bizMode request) to the connected client and waits up to
 * 5 s for its reply. Returns the reply's length (at most cap bytes copied to out), or -1 when no client
 * is connected, the client turned push off, or no reply came. */
int els_stub_push(const char *body, int len, char *out, int cap) {
    pthread_mutex_lock(&push_mu);
    pthread_mutex_lock(&mu);
    Conn *c = current;
    if (!c || c->state != CONNECTED || !c->has_msg || !c->push_on) {
        pthread_mutex_unlock(&mu);
        pthread_mutex_unlock(&push_mu);
        return -1;
    }
    c->refs++;
    Job *j = calloc(1, sizeof *j);
    j->c = c;
    j->id = push_id = 0x40000000u + ++push_seq;
    j->body = malloc(len ? len : 1);
    memcpy(j->body, body, len);
    j->len = len;
    pthread_mutex_unlock(&mu);
    run_thread(deliver_thread, j, 0);

    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += 5;
    int n = -1;
    pthread_mutex_lock(&mu);
    while (!reply && pthread_cond_timedwait(&cv, &mu, &until) == 0) {}
    if (reply) {
        n = reply_len;
        memcpy(out, reply, n < cap ? n : cap);
        free(reply);
        reply = NULL;
    }
    push_id = 0;
    pthread_mutex_unlock(&mu);
    pthread_mutex_unlock(&push_mu);
    return n;
}

static void *close_thread(void *p) {
    Job *j = p;
    char why[64];
    snprintf(why, sizeof why, "closed by server: %s", close_reasons[j->reason - 1]);
    close_conn(j->c, j->reason, why);
    conn_release(j->c);
    return NULL;
}

/* Closes the connected client's connection with a reason (a CloseReason name: KICKED_OUT, BLACK_DEVICE_ID,
 * INVALID_DEVICE_ID); returns once the client has heard onDisconnected and onClosed. */
void els_stub_close(const char *reason) {
    Job j = { 0 };
    for (int i = 0; i < 4; i++)
        if (!strcmp(reason, close_reasons[i])) j.reason = i + 1;
    pthread_mutex_lock(&mu);
    j.c = current;
    if (j.c) j.c->refs++;
    pthread_mutex_unlock(&mu);
    if (j.c && j.reason) run_thread(close_thread, &j, 1);
    else if (j.c) conn_release(j.c);
}
