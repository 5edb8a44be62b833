-- Stands in for the XMPP server the app logs in to over BOSH (https://emergency-chat.example/http-bind/)
-- and the operator's side of a chat session: Debian's prosody, run by stubs/start with
-- `prosody --config stubs/prosody.cfg.lua` and STUBS_RUN set to the folder for its data, pid and log.
-- Local only: c2s on 127.0.0.1:5222 (operator console), BOSH on http://127.0.0.1:5280/http-bind/
-- (reached through the TLS front in stubs/server.js), plain login allowed without TLS.

local run = ENV_STUBS_RUN or "/tmp/emergency-stubs"

run_as_root = true
pidfile = run .. "/prosody.pid"
data_path = run .. "/prosody"
log = { info = run .. "/prosody.log" }
certificates = run .. "/tls"

modules_enabled = { "roster", "saslauth", "disco", "ping", "bosh" }
modules_disabled = { "s2s", "tls", "offline" }

authentication = "internal_plain"
storage = "internal"
allow_registration = false
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
consider_bosh_secure = true

c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
http_ports = { 5280 }
http_interfaces = { "127.0.0.1" }
https_ports = {}

VirtualHost "emergency-chat.example"
