// Stands in for the operator at the emergency centre, on the other side of a chat session.
// Logs in to the local prosody (stubs/prosody.cfg.lua, c2s on
// 127.0.0.1:5222) as s.intern/s.intern with resource PSAP, s = the lower-cased session id, and reads
// commands from stdin, one a line (typed, piped, or sent with tmux send-keys):
//   /chat on | /chat off       open or close the chat (psap:feature setChat)
//   /uploads on | /uploads off allow or stop uploads (setUploadMedia)
//   /location                  ask the location (Location Request)
//   /alarm                     sound the alarm (UnconsciousSound play)
//   /presence                  send the available presence to the user again
//   /quit                      log out and end
//   any other line             a text message, shown as typing word by word, then sent
// It prints what the user types and sends, acknowledges the user's messages (messageReceived) and
// answers the app's requests with an empty result.
// Usage: node stubs/operator.js [SESSION_ID]   (default: the last session made by the backend)

import fs from 'node:fs';
import path from 'node:path';
import readline from 'node:readline';
import crypto from 'node:crypto';
import { fileURLToPath } from 'node:url';
import { client, xml } from '@xmpp/client';

const DIR = path.dirname(fileURLToPath(import.meta.url));
const RUN = process.env.STUBS_RUN || path.join(DIR, 'run');
const DOMAIN = 'emergency-chat.example';
const NS = 'psap:feature';
const ACK_DELAY_MS = Number(process.env.OPERATOR_ACK_DELAY_MS || 500);
const TYPING_DELAY_MS = Number(process.env.OPERATOR_TYPING_DELAY_MS || 200);
const DEBUG = !!process.env.OPERATOR_DEBUG;

function lastSession() {
    let id = null;
    try {
        for (const line of fs.readFileSync(path.join(RUN, 'backend.log'), 'utf8').split('\n')) {
            if (!line) continue;
            const entry = JSON.parse(line);
            if (entry.service === 'createSetRouteSession' && entry.answer && entry.answer.sessionID) {
                id = entry.answer.sessionID;
            }
        }
    } catch {
        // no log yet
    }
    return id;
}

const sessionId = process.argv[2] || lastSession();
if (!sessionId) {
    console.error('usage: node stubs/operator.js SESSION_ID (no session in ' + path.join(RUN, 'backend.log') + ')');
    process.exit(2);
}
const s = sessionId.toLowerCase();
const user = `${s}@${DOMAIN}/PSAP`;
const say = text => console.log(`[${new Date().toTimeString().slice(0, 8)}] ${text}`);

const xmpp = client({
    service: 'xmpp://127.0.0.1:5222',
    domain: DOMAIN,
    resource: 'PSAP',
    username: s + '.intern',
    password: s + '.intern',
});
xmpp.reconnect.stop();

xmpp.on('error', err => say('error: ' + err.message));
xmpp.on('offline', () => say('offline'));
if (DEBUG) {
    xmpp.on('element', el => say('<< ' + el.toString()));
    xmpp.on('send', el => say('>> ' + el.toString()));
}

const ids = new Map(); // message id -> text, for the app's acknowledgements
const newId = prefix => prefix + crypto.randomBytes(4).toString('hex');
const text = (el, name) => el.getChildText(name);

function query(action, mode, id) {
    return xml('query', { xmlns: NS }, id ? xml('id', {}, id) : null, xml('action', {}, action), xml('mode', {}, mode));
}

// An IQ from the operator; what the app answers is printed when it comes.
function feature(type, action, mode, id) {
    const iq = xml('iq', { type, to: user, id: newId('o') }, query(action, mode, id));
    say(`sent ${action} ${mode}${id ? ' for ' + id : ''}`);
    xmpp.iqCaller.request(iq, 60000).then(reply => {
        const q = reply.getChild('query', NS);
        say(`app answered ${action} ${mode}: ` + (q ? `${text(q, 'action')} ${text(q, 'mode')}` : 'result'));
    }, err => say(`app did not answer ${action} ${mode}: ${err.message}`));
}

function presence() {
    xmpp.send(xml('presence', { to: user }));
}

// Requests from the app (its messageReceived acks and Location New): print, answer with an empty result.
function fromApp(ctx) {
    const q = ctx.element;
    const id = text(q, 'id');
    const action = text(q, 'action');
    if (action === 'messageReceived' && ids.has(id)) {
        say(`app received: "${ids.get(id)}"`);
    } else {
        say(`app sent ${ctx.stanza.attrs.type} ${action} ${text(q, 'mode')}${id ? ' id ' + id : ''}`);
    }
    return true;
}
xmpp.iqCallee.get(NS, 'query', fromApp);
xmpp.iqCallee.set(NS, 'query', fromApp);

const typing = new Map(); // user's message id -> last typed text
xmpp.on('stanza', stanza => {
    if (stanza.is('presence')) {
        if ((stanza.attrs.from || '').startsWith(s + '.intern@')) return; // our own
        say(`presence from ${stanza.attrs.from}${stanza.attrs.type ? ' ' + stanza.attrs.type : ''}`);
    } else if (stanza.is('message')) {
        const id = stanza.attrs.id;
        const body = stanza.getChildText('body');
        const rtt = stanza.getChild('rtt');
        if (body !== null) {
            say(`user says: "${body}"${stanza.attrs.sentOn ? ' (sent ' + stanza.attrs.sentOn + ')' : ''}`);
            typing.delete(id);
            // The app listens for the ack only once its send has completed.
            setTimeout(() => feature('set', 'messageReceived', 'OK', id), ACK_DELAY_MS);
        } else if (rtt) {
            const t = rtt.getChildText('t') || '';
            if (typing.get(id) !== t) say(`user typing: "${t}"`);
            typing.set(id, t);
        }
    }
});

const sleep = ms => new Promise(resolve => setTimeout(resolve, ms));

// A text message: typing updates carrying the whole text so far, then the final body, one id.
async function message(line) {
    const id = newId('m');
    ids.set(id, line);
    const words = line.split(' ');
    for (let i = 1; i < words.length; i++) {
        const part = words.slice(0, i).join(' ');
        if (!part) continue;
        await xmpp.send(xml('message', { type: 'chat', to: user, id },
            xml('rtt', { xmlns: 'urn:xmpp:rtt:0', event: i === 1 ? 'new' : 'reset' }, xml('t', {}, part))));
        await sleep(TYPING_DELAY_MS);
    }
    await xmpp.send(xml('message', { type: 'chat', to: user, id }, xml('body', {}, line)));
    say(`operator says: "${line}"`);
}

const commands = {
    '/chat on': () => { presence(); feature('set', 'setChat', 'on'); },
    '/chat off': () => feature('set', 'setChat', 'off'),
    '/uploads on': () => feature('set', 'setUploadMedia', 'on'),
    '/uploads off': () => feature('set', 'setUploadMedia', 'off'),
    '/location': () => feature('get', 'Location', 'Request'),
    '/alarm': () => feature('set', 'UnconsciousSound', 'play'),
    '/presence': () => { presence(); say('sent presence to ' + user); },
};

async function run(line) {
    line = line.trim();
    if (!line) return;
    if (line === '/quit') {
        await xmpp.send(xml('presence', { type: 'unavailable' }));
        await xmpp.stop();
        process.exit(0);
    }
    if (commands[line]) return commands[line]();
    if (line.startsWith('/')) return say('commands: ' + Object.keys(commands).join(', ') + ', /quit; other lines are sent as text');
    return message(line);
}

// Lines are run one after the other, from the moment the operator is online.
let queue = Promise.resolve();
const lines = readline.createInterface({ input: process.stdin });
let online;
const ready = new Promise(resolve => { online = resolve; });
lines.on('line', line => { queue = queue.then(() => ready).then(() => run(line)).catch(e => say('error: ' + e.message)); });

xmpp.on('online', address => {
    say(`online as ${address} for session ${sessionId}; the user is ${user}`);
    presence();
    online();
});
xmpp.start().catch(err => {
    say('login failed: ' + err.message);
    process.exit(1);
});
