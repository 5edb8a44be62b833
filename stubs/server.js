// Stands in for the servers the app reaches over HTTPS:
// - https://backend.example: the REST backend (POST /index.php/smartcall/<service>: registration,
//   configuration by keys, createSetRouteSession, createSession, setSessionValues) and the icon
//   images (GET /icons/<name>.png);
// - https://fileserver.example: the tus upload server (/fileserver/tus/UPLOAD_KEY_PLACEHOLDER/file);
// - https://emergency-chat.example: the XMPP server's BOSH endpoint (/http-bind/), passed on to the
//   local prosody (stubs/prosody.cfg.lua).
// One TLS listener on 127.0.0.1:443 routes by Host. Every backend call and upload is written as one
// JSON line to $STUBS_RUN/backend.log. Started by stubs/start.

import fs from 'node:fs';
import http from 'node:http';
import https from 'node:https';
import path from 'node:path';
import zlib from 'node:zlib';
import crypto from 'node:crypto';
import { execFile } from 'node:child_process';
import { fileURLToPath } from 'node:url';
import { Server as TusServer } from '@tus/server';
import { FileStore } from '@tus/file-store';

const DIR = path.dirname(fileURLToPath(import.meta.url));
const RUN = process.env.STUBS_RUN || path.join(DIR, 'run');
const HTTPS_PORT = Number(process.env.STUBS_HTTPS_PORT || 443);
const BOSH_PORT = 5280;
const XMPP_DOMAIN = 'emergency-chat.example';
const PROSODY_CONFIG = path.join(DIR, 'prosody.cfg.lua');
const LOG = path.join(RUN, 'backend.log');

function log(entry) {
    const line = JSON.stringify({ time: new Date().toISOString(), ...entry });
    fs.appendFileSync(LOG, line + '\n');
    console.log(line);
}

// ---- icon images: one small solid PNG per icon URL named in data.json, colour from the name ----

const data = JSON.parse(fs.readFileSync(path.join(DIR, 'data.json'), 'utf8'));

function png(name, size = 48) {
    const [r, g, b] = crypto.createHash('sha1').update(name).digest();
    const row = Buffer.alloc(1 + size * 3);
    for (let x = 0; x < size; x++) row.set([r, g, b], 1 + x * 3);
    const chunk = (type, body) => {
        const len = Buffer.alloc(4);
        len.writeUInt32BE(body.length);
        const typed = Buffer.concat([Buffer.from(type), body]);
        const crc = Buffer.alloc(4);
        crc.writeUInt32BE(zlib.crc32(typed));
        return Buffer.concat([len, typed, crc]);
    };
    const ihdr = Buffer.alloc(13);
    ihdr.writeUInt32BE(size, 0);
    ihdr.writeUInt32BE(size, 4);
    ihdr.set([8, 2, 0, 0, 0], 8); // 8 bit, RGB
    return Buffer.concat([
        Buffer.from([0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a]),
        chunk('IHDR', ihdr),
        chunk('IDAT', zlib.deflateSync(Buffer.concat(Array(size).fill(row)))),
        chunk('IEND', Buffer.alloc(0)),
    ]);
}

const icons = new Map();
for (const [key, value] of Object.entries(data)) {
    const m = !key.startsWith('_') && /^https:\/\/backend\.example(\/icons\/[\w.-]+\.png)$/.exec(value);
    if (m) icons.set(m[1], png(m[1]));
}

// ---- REST services ----

const sessions = new Map(); // session id -> { accountID, service, created, values }

function contextOf(body) {
    const values = {};
    for (const pair of Array.isArray(body.context) ? body.context : []) values[pair.key] = pair.value;
    return values;
}

function prosodyctl(...args) {
    return new Promise((resolve, reject) => {
        execFile('prosodyctl', ['--config', PROSODY_CONFIG, ...args], { env: { ...process.env, STUBS_RUN: RUN } },
            (err, stdout, stderr) => err ? reject(new Error(stderr || stdout || err.message)) : resolve());
    });
}

// A new session id S; the XMPP accounts s/s and s.intern/s.intern (s = lower-case S) are made on prosody.
async function newSession(service, body) {
    if (!body.accountID) return { failed: 'accountID missing' };
    const id = 'S' + Date.now().toString(36).toUpperCase() + crypto.randomBytes(3).toString('hex').toUpperCase();
    const s = id.toLowerCase();
    try {
        await Promise.all([prosodyctl('register', s, XMPP_DOMAIN, s),
            prosodyctl('register', s + '.intern', XMPP_DOMAIN, s + '.intern')]);
    } catch (e) {
        return { failed: 'XMPP accounts not made: ' + e.message.trim() };
    }
    sessions.set(id, { accountID: body.accountID, service, created: new Date().toISOString(), values: contextOf(body) });
    return { sessionID: id };
}

function registration(name, body) {
    const identification = body.identification;
    if (!identification) return { message: { text: 'identification missing' } };
    // One account per phone number: the id is derived from the number sent.
    const accountID = 'A' + crypto.createHash('sha256').update(identification).digest('hex').slice(0, 12).toUpperCase();
    return { accountID };
}

function configuration(name, body) {
    const groups = (Array.isArray(body.keys) ? body.keys : []).map(k => String(k).replace(/-$/, ''));
    const configuration = Object.entries(data)
        .filter(([key]) => !key.startsWith('_') && groups.includes(key.split('-')[0]))
        .map(([key, value]) => ({ key, value }));
    return { configuration };
}

function setSessionValues(name, body) {
    const session = sessions.get(body.sessionID);
    if (!session) return { message: { text: 'unknown session ' + body.sessionID } };
    Object.assign(session.values, contextOf(body));
    return { sessionId: body.sessionID };
}

const services = {
    registerUser: registration,
    getConfiguration: configuration,
    createSetRouteSession: newSession,
    createSession: newSession,
    setSessionValues,
};

function readBody(req) {
    return new Promise((resolve, reject) => {
        const parts = [];
        req.on('data', d => parts.push(d));
        req.on('end', () => resolve(Buffer.concat(parts).toString('utf8')));
        req.on('error', reject);
    });
}

function sendJson(res, status, answer) {
    res.writeHead(status, { 'Content-Type': 'application/json' });
    res.end(JSON.stringify(answer));
}

async function backend(req, res) {
    const url = new URL(req.url, 'https://backend.example');
    if (req.method === 'GET' && icons.has(url.pathname)) {
        res.writeHead(200, { 'Content-Type': 'image/png' });
        return res.end(icons.get(url.pathname));
    }
    const m = /^\/index\.php\/smartcall\/(\w+)$/.exec(url.pathname);
    if (req.method !== 'POST' || !m) return sendJson(res, 404, {});
    const raw = await readBody(req);
    let body;
    try {
        body = JSON.parse(raw || '{}');
    } catch {
        body = { unparsed: raw };
    }
    const service = services[m[1]];
    const answer = service ? await service(m[1], body) : { failed: 'unknown service ' + m[1] };
    log({ service: m[1], body, answer });
    sendJson(res, service ? 200 : 404, answer);
}

// ---- tus uploads ----

const tus = new TusServer({
    path: '/fileserver/tus/UPLOAD_KEY_PLACEHOLDER/file',
    datastore: new FileStore({ directory: path.join(RUN, 'uploads') }),
    relativeLocation: true,
    async onUploadCreate(req, upload) {
        log({ service: 'upload-create', id: upload.id, size: upload.size, metadata: upload.metadata,
            sessionid: req.headers.get('x-sc-sessionid') });
        return {};
    },
    async onUploadFinish(req, upload) {
        log({ service: 'upload-finish', id: upload.id, size: upload.size, offset: upload.offset,
            file: path.join(RUN, 'uploads', upload.id), sessionid: req.headers.get('x-sc-sessionid') });
        return {};
    },
});

function fileserver(req, res) {
    // A JRE without PATCH makes the tus client send POST with X-HTTP-Method-Override.
    const override = req.headers['x-http-method-override'];
    if (override) req.method = override.toUpperCase();
    return tus.handle(req, res);
}

// ---- BOSH, passed on to prosody ----

function bosh(req, res) {
    if (!req.url.startsWith('/http-bind')) return sendJson(res, 404, {});
    const upstream = http.request({ host: '127.0.0.1', port: BOSH_PORT, path: req.url, method: req.method,
        headers: req.headers }, up => {
        res.writeHead(up.statusCode, up.headers);
        up.pipe(res);
    });
    upstream.on('error', e => {
        res.writeHead(502, { 'Content-Type': 'text/plain' });
        res.end('XMPP server not reachable: ' + e.message);
    });
    req.pipe(upstream);
}

// ---- TLS front, routing by Host ----

const routes = { 'backend.example': backend, 'fileserver.example': fileserver, 'emergency-chat.example': bosh };

const tls = {
    key: fs.readFileSync(path.join(RUN, 'tls', 'key.pem')),
    cert: fs.readFileSync(path.join(RUN, 'tls', 'cert.pem')),
};
https.createServer(tls, (req, res) => {
    const host = (req.headers.host || '').replace(/:\d+$/, '').toLowerCase();
    const route = routes[host];
    if (!route) return sendJson(res, 421, {});
    Promise.resolve(route(req, res)).catch(e => {
        console.error(e);
        if (!res.headersSent) sendJson(res, 500, {});
    });
}).listen(HTTPS_PORT, '127.0.0.1', () => console.log(`stubs: TLS front on 127.0.0.1:${HTTPS_PORT}`));
