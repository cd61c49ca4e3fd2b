"""Stand-in for the chat app's API server, written from shared/API.md.

All state lives in memory; verification links are printed on the console.
Start: python3 stubs/zunio_server.py [port]  (127.0.0.1, default port 8000)
"""
import itertools
import json
import re
import secrets
import sys
import threading
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from pathlib import PurePosixPath as FilePath  # rendered as an absolute URL
from urllib.parse import parse_qsl

PORT = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
ROUTES, lock, message_ids = [], threading.Lock(), itertools.count(1)
users, logins, tokens, verify_links, convs = {}, {}, {}, {}, {}
uploads, unused_uploads, files = {}, {}, {}  # unused_uploads: upload id -> owner id


class ApiError(Exception):
    pass  # args: status, code, message[, field errors]


def route(spec, public=False):
    return lambda fn: ROUTES.append((spec.replace(' ', ' /api/'), fn, public)) or fn


def not_found(what):
    raise ApiError(404, 'not_found', f'{what} not found.')


def ok(data, status=200, **extra):
    return status, {'data': data, **extra}


def invalid(**errors):  # raises if any field has an error text
    if errors := {field: [text] for field, text in errors.items() if text}:
        raise ApiError(422, 'validation_failed', [*errors.values()][0][0], errors)


def now():
    return datetime.now(timezone.utc).strftime('%Y-%m-%dT%H:%M:%S.%fZ')


def integer(value):
    return int(value) if str(value).isdecimal() else None


NICKNAME_PROBLEMS = {'invalid': 'Nickname de 3-20 litere, cifre, _ sau .',
                     'taken': 'Nickname deja folosit.'}


def nickname_problem(nickname):
    if not re.fullmatch(r'[A-Za-z0-9_.]{3,20}', nickname):
        return 'invalid'
    if any(u['nickname'].lower() == nickname.lower() for u in users.values()):
        return 'taken'


def public(user):
    return {k: user[k] for k in ('id', 'nickname', 'display_name', 'avatar_url', 'bio')}


def conversation(c, uid):
    peer, mine, last = c['peer'][uid], c['read'][uid], (c['messages'] or [None])[-1]
    return {'id': c['id'], 'status': c['status'], 'initiated_by': c['initiated_by'],
            'is_incoming_request': c['status'] == 'pending' and c['initiated_by'] == peer,
            'peer': public(users[peer]), 'last_message': last,
            'last_message_at': last and last['created_at'],
            'unread_count': sum(m['sender_id'] == peer and m['id'] > mine for m in c['messages']),
            'my_last_read_message_id': mine, 'peer_last_read_message_id': c['read'][peer]}


def find(req, cid):
    c = convs.get(int(cid))
    if not c or req.uid not in c['peer']:
        not_found('Conversation')
    return c


def sign_in(uid):
    token = secrets.token_hex(20)
    tokens[token] = uid
    return {'user': users[uid], 'token': token, 'token_type': 'Bearer'}


def send_verification(user):
    token = secrets.token_urlsafe(16)
    verify_links[token] = user['id']
    print(f"Verify {user['email']}: http://127.0.0.1:{PORT}/api/auth/email/verify?token={token}",
          flush=True)


@route('POST auth/register', public=True)
def register(req):
    email, nickname = req.text('email').strip(), req.text('nickname').strip()
    password, problem = req.text('password'), nickname_problem(nickname)
    invalid(email='Introdu un email valid.' if '@' not in email
            else email.lower() in logins and 'Emailul este deja folosit.',
            nickname=problem and NICKNAME_PROBLEMS[problem],
            password=len(password) < 8 and 'Parola are cel puțin 8 caractere.',
            password_confirmation=req.text('password_confirmation') != password
            and 'Parolele nu se potrivesc.')
    uid = len(users) + 1
    users[uid] = user = {'id': uid, 'email': email, 'email_verified': False,
                         'nickname': nickname, 'display_name': None, 'avatar_url': None,
                         'bio': None, 'created_at': now()}
    logins[email.lower()] = uid, password
    send_verification(user)
    return ok(sign_in(uid), 201)


@route('POST auth/login', public=True)
def login(req):
    uid, password = logins.get(req.text('email').strip().lower(), (None, None))
    if uid is None or password != req.text('password'):
        raise ApiError(401, 'invalid_credentials', 'Wrong email or password.')
    return ok(sign_in(uid))


@route('POST auth/logout')
def logout(req):
    del tokens[req.token]
    return ok({'message': 'Logged out.'})


@route('POST auth/email/resend')
def resend(req):
    if users[req.uid]['email_verified']:
        raise ApiError(409, 'already_verified', 'Email already verified.')
    send_verification(users[req.uid])
    return ok({'message': 'Verification link sent.'})


@route('GET auth/email/verify', public=True)
def verify(req):
    uid = verify_links.pop(req.query.get('token'), None)
    if uid is None:
        not_found('Verification link')
    users[uid]['email_verified'] = True
    return ok({'message': 'Email verified.'})


@route('GET me')
def me(req):
    return ok(users[req.uid])


@route('POST me/avatar')
def avatar(req):
    part = req.part('avatar')
    if not part or not part['data'] or not part['type'].startswith('image/'):
        invalid(avatar='Avatarul trebuie să fie o imagine.')
    files[key := f'avatar-{req.uid}'] = part
    users[req.uid]['avatar_url'] = FilePath('/api/files/' + key)
    return ok(users[req.uid])


@route('GET users')
def search(req):
    q = req.query.get('nickname', '').strip().lower()
    return ok([public(u) for u in users.values()
               if q and q in u['nickname'].lower() and u['id'] != req.uid][:20])


@route('GET nicknames/availability', public=True)
def availability(req):
    problem = nickname_problem(req.query.get('nickname', '').strip())
    return ok({'available': False, 'reason': problem} if problem else {'available': True})


@route('GET conversations')
def conversations(req):
    mine = sorted((c for c in convs.values() if req.uid in c['peer']),
                  key=lambda c: c['activity'], reverse=True)
    return ok([conversation(c, req.uid) for c in mine])


@route('POST conversations')
def open_conversation(req):
    other = integer(req.json.get('user_id'))
    if other is None or other == req.uid:
        invalid(user_id='Alege alt utilizator.')
    if other not in users:
        not_found('User')
    pair = {req.uid: other, other: req.uid}
    for c in convs.values():
        if c['peer'] == pair:
            return ok(conversation(c, req.uid))
    cid = len(convs) + 1
    convs[cid] = c = {'id': cid, 'peer': pair, 'status': 'pending', 'initiated_by': req.uid,
                      'read': {req.uid: 0, other: 0}, 'messages': [], 'activity': now()}
    return ok(conversation(c, req.uid), 201)


@route(r'POST conversations/(\d+)/(accept|reject)')
def answer(req, cid, action):
    c = find(req, cid)
    if c['initiated_by'] == req.uid:
        raise ApiError(403, 'forbidden', 'Only the invited user answers.')
    if c['status'] != 'pending':
        raise ApiError(409, 'conversation_not_pending', 'Not pending.')
    c['status'] = 'active' if action == 'accept' else 'rejected'
    return ok(conversation(c, req.uid))


@route(r'GET conversations/(\d+)/messages')
def messages(req, cid):
    c = find(req, cid)
    before, limit = integer(req.query.get('before_id')), integer(req.query.get('limit'))
    page = [m for m in reversed(c['messages']) if before is None or m['id'] < before]
    peer_read = c['read'][c['peer'][req.uid]]
    return ok(page[:limit or 50],
              meta={'peer_last_read_message_id': peer_read, 'conversation_status': c['status']})


@route(r'POST conversations/(\d+)/messages')
def send_message(req, cid):
    c, key = find(req, cid), req.text('client_message_id')
    if not key.strip():
        invalid(client_message_id='Required.')
    for m in c['messages']:
        if m['sender_id'] == req.uid and m['client_message_id'] == key:
            return ok(m)
    if c['status'] == 'rejected' or c['status'] == 'pending' and c['initiated_by'] != req.uid:
        raise ApiError(403, 'conversation_' + c['status'], f"The conversation is {c['status']}.")
    body, upload_id = req.text('body').strip() or None, req.json.get('attachment_id')
    upload, kind = uploads.get(integer(upload_id)), 'text'
    if upload_id is not None and unused_uploads.get(integer(upload_id)) != req.uid:
        invalid(attachment_id='Atașament necunoscut.')
    if not body and not upload:
        invalid(body='Mesajul este gol.')
    if upload:
        del unused_uploads[upload['id']]
        kind = 'image' if upload['mime_type'].startswith('image/') else 'file'
    m = {'id': next(message_ids), 'conversation_id': c['id'], 'sender_id': req.uid,
         'client_message_id': key, 'type': kind, 'body': body, 'attachment': upload,
         'is_deleted': False, 'created_at': now()}
    c['messages'].append(m)
    c['activity'] = m['created_at']
    return ok(m, 201)


@route(r'POST conversations/(\d+)/read')
def mark_read(req, cid):
    c, up_to = find(req, cid), integer(req.json.get('up_to_message_id'))
    if up_to is None:
        invalid(up_to_message_id='Required.')
    newest = c['messages'][-1]['id'] if c['messages'] else 0
    c['read'][req.uid] = max(c['read'][req.uid], min(up_to, newest))
    return ok(conversation(c, req.uid))


@route('POST attachments')
def upload_attachment(req):
    part = req.part('file')
    if not part or not part['data']:
        invalid(file='Fișierul este gol.')
    key, upload_id = secrets.token_hex(16), len(uploads) + 1
    files[key], unused_uploads[upload_id] = part, req.uid
    uploads[upload_id] = {'id': upload_id, 'url': FilePath('/api/files/' + key),
                          'mime_type': part['type'], 'name': part['name']}
    return ok(uploads[upload_id], 201)


@route(r'GET files/([\w-]+)', public=True)
def download(req, key):
    if key not in files:
        not_found('File')
    return 200, files[key]['data'], files[key]['type']


def dispatch(req, request_line):
    for pattern, endpoint, is_public in ROUTES:
        if match := re.fullmatch(pattern, request_line):
            if req.uid is None and not is_public:
                raise ApiError(401, 'unauthenticated', 'Unauthenticated.')
            return endpoint(req, *match.groups())
    not_found('Route')


class Handler(BaseHTTPRequestHandler):
    def log_message(self, *args):
        pass

    def do_GET(self):
        path, _, query = self.path.partition('?')
        self.query = dict(parse_qsl(query))
        self.base = 'http://' + (self.headers['Host'] or f'127.0.0.1:{PORT}')
        self.raw = self.read_body()
        try:
            self.json = dict(json.loads(self.raw))
        except (ValueError, TypeError):
            self.json = {}
        self.token = (self.headers['Authorization'] or '').removeprefix('Bearer ')
        try:
            with lock:
                self.uid = tokens.get(self.token)
                result = dispatch(self, f'{self.command} {path}')
        except ApiError as e:
            error = dict(zip(('code', 'message', 'errors'), e.args[1:]))
            result = e.args[0], {'data': None, 'error': error}
        status, body, content_type = (*result, 'application/json')[:3]
        if not isinstance(body, bytes):
            body = json.dumps(body, default=lambda path: self.base + str(path)).encode()
        self.send_response(status)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    do_POST = do_GET

    def read_body(self):
        if self.headers['Transfer-Encoding'] != 'chunked':
            return self.rfile.read(int(self.headers['Content-Length'] or 0))
        data = bytearray()
        while size := int(self.rfile.readline(), 16):
            data += self.rfile.read(size + 2)[:-2]
        self.rfile.readline()  # the blank line ending a chunked body
        return bytes(data)

    def text(self, key):
        return str(self.json.get(key) or '')

    def part(self, name):  # from a multipart/form-data body
        boundary = re.search(r'boundary="?([^";]+)', self.headers['Content-Type'] or '')
        for chunk in self.raw.split(b'--' + boundary[1].encode()) if boundary else []:
            head, _, data = chunk.partition(b'\r\n\r\n')
            head = head.decode(errors='replace')
            if re.search(rf'\bname="{name}"', head):
                filename = re.search(r'filename="([^"]*)"', head)
                ctype = re.search(r'(?i)content-type:\s*([^;\s]+)', head)
                return {'name': filename[1] if filename else 'file', 'data': data[:-2],
                        'type': ctype[1].lower() if ctype else 'application/octet-stream'}


if __name__ == '__main__':
    ThreadingHTTPServer(('127.0.0.1', PORT), Handler).serve_forever()
