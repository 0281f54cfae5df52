/*
 * The live dashboard's page: one HTML file, its script and its style sheet, served by
 * Dashboard.asset under the names the router allows. The page signs in (code approved on a
 * device, or the password) and then shows the data API: now, statistics, customers, recordings
 * and AI, with an Excel download.
 */
package app.zenvavan.android.dashboard

/**
 * Holds the page as three texts in one object, so the page needs no separate files. The HTML loads
 * its style sheet and script by the relative names "app.css" and "app.js", and the map keys below
 * must match them exactly. Dashboard.asset looks a name up here and returns its UTF-8 bytes, or
 * null for any other name. Every template passes through trimIndent, which removes the common
 * leading indent, so the served text starts at column zero.
 */
internal object DashAssets {
    /**
     * The script's flow starts with start(), which asks /api/me for the sign-in state. When signed
     * in, it shows the tabs and loads the current tab; otherwise it shows the sign-in form, and
     * shows the password form only when one is set. Any 401 from get() returns to sign-in and
     * throws 'signin', which the callers ignore. "Get a code" shows the code split after four
     * characters and polls the ticket every 2 seconds until its state is 'in' or expired. range()
     * counts days from local midnight: "Last 7 days" starts at midnight six days before today.
     */
    val files: Map<String, String> = mapOf(
        "index.html" to """
            <!doctype html>
            <html lang="en">
            <head>
            <meta charset="utf-8">
            <meta name="viewport" content="width=device-width, initial-scale=1">
            <title>Zenvavan live dashboard</title>
            <link rel="stylesheet" href="app.css">
            </head>
            <body>
            <header>
            <h1>Zenvavan</h1>
            <nav id="tabs" hidden>
            <button data-tab="now">Now</button>
            <button data-tab="stats">Statistics</button>
            <button data-tab="customers">Customers</button>
            <button data-tab="recordings">Recordings</button>
            <button data-tab="ai">AI</button>
            <button id="logout">Sign out</button>
            </nav>
            </header>
            <main>
            <section id="signin" hidden>
            <h2>Sign in</h2>
            <div class="card">
            <p>Get a code, then approve it on the Android phone or on a manager's device (or scan the QR code there).</p>
            <button id="getcode">Get a code</button>
            <div id="code" hidden>
            <p class="code" id="codetext"></p>
            <img id="qr" alt="QR code of the sign-in code">
            <p id="codestate"></p>
            </div>
            </div>
            <form id="pwform" class="card" hidden>
            <p>Or sign in with the dashboard password.</p>
            <input type="password" id="pw" maxlength="64" autocomplete="current-password">
            <button>Sign in</button>
            <p id="pwerr" class="err"></p>
            </form>
            </section>
            <section id="view" hidden>
            <div class="bar">
            <select id="period">
            <option value="1">Today</option>
            <option value="7" selected>Last 7 days</option>
            <option value="30">Last 30 days</option>
            </select>
            <a id="export" href="#">Download Excel</a>
            </div>
            <div id="content"></div>
            </section>
            </main>
            <script src="app.js"></script>
            </body>
            </html>""".trimIndent(),
        "app.js" to """
            (function () {
              'use strict';
              var tab = 'now';
              var names = {};
              function el(id) { return document.getElementById(id); }
              function each(list, fn) { Array.prototype.forEach.call(list, fn); }
              function get(path) {
                return fetch(path, { credentials: 'same-origin' }).then(function (r) {
                  if (r.status === 401) { showSignin(); throw new Error('signin'); }
                  if (!r.ok) throw new Error('HTTP ' + r.status);
                  return r.json();
                });
              }
              function post(path, body) {
                return fetch(path, {
                  method: 'POST', credentials: 'same-origin',
                  headers: { 'Content-Type': 'application/json' }, body: JSON.stringify(body || {})
                });
              }
              function node(tag, text, cls) {
                var n = document.createElement(tag);
                if (text != null) n.textContent = text;
                if (cls) n.className = cls;
                return n;
              }
              function when(ms) { return ms ? new Date(ms).toLocaleString() : ''; }
              function who(number) { return names[number] ? names[number] + ' (' + number + ')' : number; }
              function secs(s) { s = Math.round(s || 0); return Math.floor(s / 60) + ':' + ('0' + (s % 60)).slice(-2); }
              function table(head, rows) {
                var t = node('table'), tr = node('tr');
                head.forEach(function (h) { tr.appendChild(node('th', h)); });
                t.appendChild(tr);
                rows.forEach(function (r) {
                  var row = node('tr');
                  r.forEach(function (c) { row.appendChild(node('td', c == null ? '' : String(c))); });
                  t.appendChild(row);
                });
                if (!rows.length) {
                  var empty = node('tr'), td = node('td', 'Nothing in this period');
                  td.colSpan = head.length;
                  empty.appendChild(td);
                  t.appendChild(empty);
                }
                return t;
              }
              function section(title, content) {
                var s = node('div', null, 'card');
                s.appendChild(node('h3', title));
                s.appendChild(content);
                return s;
              }
              function range() {
                var d = new Date();
                d.setHours(0, 0, 0, 0);
                d.setDate(d.getDate() - Number(el('period').value) + 1);
                return 'from=' + d.getTime();
              }

              function showSignin() {
                el('view').hidden = true;
                el('tabs').hidden = true;
                el('signin').hidden = false;
              }
              function start() {
                get('/api/me').then(function (me) {
                  if (me.signed) {
                    el('signin').hidden = true;
                    el('tabs').hidden = false;
                    el('view').hidden = false;
                    load();
                  } else {
                    showSignin();
                    el('pwform').hidden = !me.password;
                  }
                }).catch(function () {});
              }
              function poll(ticket) {
                get('/api/login/poll?ticket=' + encodeURIComponent(ticket)).then(function (p) {
                  if (p.state === 'in') start();
                  else if (p.state === 'waiting') setTimeout(function () { poll(ticket); }, 2000);
                  else el('codestate').textContent = 'The code has expired. Get a new one.';
                }).catch(function (e) { if (e.message !== 'signin') setTimeout(function () { poll(ticket); }, 2000); });
              }
              el('getcode').onclick = function () {
                post('/api/login/code').then(function (r) { return r.json(); }).then(function (c) {
                  el('code').hidden = false;
                  if (!c.code) { el('codestate').textContent = 'The dashboard is switched off.'; return; }
                  el('codetext').textContent = c.code.slice(0, 4) + ' ' + c.code.slice(4);
                  el('qr').src = '/api/login/qr.svg?code=' + encodeURIComponent(c.code);
                  el('codestate').textContent = 'Waiting for approval\u2026';
                  poll(c.ticket);
                });
              };
              el('pwform').onsubmit = function (e) {
                e.preventDefault();
                post('/api/login', { password: el('pw').value }).then(function (r) {
                  if (r.ok) { el('pw').value = ''; el('pwerr').textContent = ''; start(); }
                  else el('pwerr').textContent = r.status === 429 ? 'Too many tries. Wait a few minutes.' : 'Wrong password.';
                });
              };
              el('logout').onclick = function () { post('/api/logout').then(start); };
              each(document.querySelectorAll('#tabs [data-tab]'), function (b) {
                b.onclick = function () { tab = b.getAttribute('data-tab'); load(); };
              });
              el('period').onchange = function () { load(); };
              el('export').onclick = function (e) {
                e.preventDefault();
                location.href = '/api/export.xlsx?' + range() + (tab === 'customers' ? '&what=customers' : '') +
                  '&lang=' + encodeURIComponent(navigator.language || 'en');
              };

              function load() {
                each(document.querySelectorAll('#tabs [data-tab]'), function (b) {
                  b.classList.toggle('on', b.getAttribute('data-tab') === tab);
                });
                var c = node('div', 'Loading\u2026');
                el('content').textContent = '';
                el('content').appendChild(c);
                var show = { now: now, stats: stats, customers: customers, recordings: recordings, ai: ai }[tab];
                show(c).catch(function (e) { if (e.message !== 'signin') c.textContent = 'Could not load: ' + e.message; });
              }
              function now(c) {
                return get('/api/now').then(function (d) {
                  names = d.names || {};
                  c.textContent = '';
                  var call = d.call || {};
                  c.appendChild(section('Call', node('p', !call.state || call.state === 'idle' ? 'No call' : call.state + ' ' + who(call.number || ''))));
                  c.appendChild(section('Devices', table(['Device', 'Online', 'In a call'], d.devices.map(function (x) {
                    return [x.name + (x.manager ? ' (manager)' : ''), x.online ? 'yes' : 'no', x.in_call ? 'yes' : ''];
                  }))));
                  c.appendChild(section('Latest', table(['Time', 'What', 'Number', 'Device', 'Seconds'], d.recent.map(function (e) {
                    return [when(e.time), e.kind, who(e.number), e.device_name || e.device, e.s || ''];
                  }))));
                });
              }
              function stats(c) {
                return get('/api/stats?' + range()).then(function (d) {
                  names = d.names || {};
                  var t = d.totals;
                  c.textContent = '';
                  c.appendChild(section('Totals', table(
                    ['Calls', 'In', 'Out', 'Answered', 'Missed', 'Talk', 'Average pick-up', 'Texts in', 'Texts out', 'New customers'],
                    [[t.calls, t['in'], t.out, t.answered, t.missed, secs(t.talk_s), t.pick_avg_s ? Math.round(t.pick_avg_s) + ' s' : '',
                      t.texts_in, t.texts_out, t['new']]])));
                  var hours = [];
                  for (var h = 0; h < 24; h++) if (d.hours[h]) hours.push([h + ':00', d.hours[h]]);
                  c.appendChild(section('Calls by hour', table(['Hour', 'Calls'], hours)));
                  c.appendChild(section('Missed, not called back', table(['Number', 'Last missed', 'Missed calls'], d.missed.map(function (m) {
                    return [who(m.number), when(m.time), m.count];
                  }))));
                  c.appendChild(section('Performance', table(['Device', 'Answered', 'Called', 'Talk', 'Rang, not answered', 'Texts sent', 'Survey'], d.perf.map(function (p) {
                    return [p.name || p.device, p.answered, p.dialed, secs(p.talk_s), p.missed_rang, p.sms_sent,
                      p.survey_avg ? p.survey_avg.toFixed(1) + ' (' + p.survey_n + ')' : ''];
                  }))));
                  c.appendChild(section('Top callers', table(['Number', 'Calls', 'Talk'], d.top.map(function (x) {
                    return [who(x.number), x.calls, secs(x.talk_s)];
                  }))));
                  c.appendChild(section('New customers', table(['Number', 'First contact'], d['new'].map(function (x) {
                    return [who(x.number), when(x.since)];
                  }))));
                  c.appendChild(section('Surveys', table(['Time', 'Number', 'Score', 'Device'], d.surveys.map(function (x) {
                    return [when(x.time), who(x.number), x.score, x.device_name];
                  }))));
                });
              }
              function customers(c) {
                return get('/api/customers').then(function (d) {
                  names = d.names || {};
                  c.textContent = '';
                  var list = table(['Number', 'Status', 'Notes', 'Last note', 'Changed'], d.list.map(function (x) {
                    return [who(x.number), d.statuses[x.status] || '', x.notes, x.last_note, when(x.changed)];
                  }));
                  each(list.querySelectorAll('tr'), function (row, i) {
                    var x = d.list[i - 1];
                    if (i > 0 && x) { row.className = 'link'; row.onclick = function () { customer(c, x.number); }; }
                  });
                  c.appendChild(section('Customers', list));
                });
              }
              function customer(c, number) {
                c.textContent = 'Loading\u2026';
                get('/api/customer?number=' + encodeURIComponent(number)).then(function (d) {
                  names = d.names || {};
                  c.textContent = '';
                  var file = d.file || { status: -1, notes: [] };
                  c.appendChild(node('h2', who(number) +
                    (file.status >= 0 ? ' \u00b7 ' + (d.statuses[file.status] || '') : '') +
                    (d.dnd ? ' \u00b7 do not send' : '') +
                    (d.survey_avg ? ' \u00b7 survey ' + d.survey_avg.toFixed(1) + ' of 5' : '')));
                  var notes = file.notes.map(function (n) { return [when(n.at), n.by_name || n.by, n.text]; })
                    .concat(d.call_notes.map(function (n) { return [when(n.at), n.by_name, n.text]; }));
                  c.appendChild(section('Notes', table(['Time', 'By', 'Note'], notes)));
                  c.appendChild(section('History', table(['Time', 'What', 'Device', 'Seconds'], d.events.map(function (e) {
                    return [when(e.time), e.kind, e.device_name || e.device, e.s || ''];
                  }))));
                  c.appendChild(section('Recordings', recTable(d.recordings)));
                }).catch(function (e) { if (e.message !== 'signin') c.textContent = 'Could not load: ' + e.message; });
              }
              function recTable(list) {
                var t = table(['Time', 'Number', 'Seconds', 'Analysis', ''], list.map(function (r) {
                  return [when(r.time), who(r.address || r.number || ''), r.seconds || '', r.text || r.summary || '', ''];
                }));
                var rows = t.querySelectorAll('tr');
                list.forEach(function (r, i) {
                  var a = node('audio');
                  a.controls = true;
                  a.preload = 'none';
                  a.src = '/api/recording/' + encodeURIComponent(r.id) + '.wav';
                  rows[i + 1].lastChild.appendChild(a);
                });
                return t;
              }
              function recordings(c) {
                return get('/api/recordings?' + range()).then(function (d) {
                  names = d.names || {};
                  c.textContent = '';
                  c.appendChild(section('Recordings', recTable(d.list)));
                });
              }
              function ai(c) {
                return get('/api/ai').then(function (d) {
                  names = d.names || {};
                  c.textContent = '';
                  if (!d.ready) { c.appendChild(node('p', 'AI is not set up on the Android phone.')); return; }
                  var form = node('form'), q = node('input'), b = node('button', 'Ask'), out = node('p', '', 'answer');
                  q.maxLength = 300;
                  q.placeholder = 'A question about calls, texts or customers';
                  form.appendChild(q);
                  form.appendChild(b);
                  form.appendChild(out);
                  form.onsubmit = function (e) {
                    e.preventDefault();
                    if (!q.value.trim()) return;
                    out.textContent = 'Thinking\u2026';
                    b.disabled = true;
                    post('/api/ai/ask', { q: q.value }).then(function (r) {
                      return r.json().then(function (j) { return [r.ok, j]; });
                    }).then(function (x) {
                      b.disabled = false;
                      out.textContent = x[0] ? (x[1].text || '') : ({
                        off: 'AI is off on the Android phone.', limit: 'Today\u2019s dashboard questions are used up.', timeout: 'No answer in time.'
                      }[x[1].error] || 'The question failed.');
                    }).catch(function () { b.disabled = false; out.textContent = 'The question failed.'; });
                  };
                  c.appendChild(section('Ask AI', form));
                  c.appendChild(section('Nightly summaries', table(['Time', 'Number', 'Summary'], d.nightly.map(function (s) {
                    return [when(s.time), who(s.number), s.text];
                  }))));
                });
              }
              start();
            })();""".trimIndent(),
        "app.css" to """
            body { margin: 0; font: 15px/1.4 system-ui, -apple-system, "Segoe UI", Roboto, sans-serif; background: #f2f2f7; color: #1c1c1e; }
            header { background: #fff; border-bottom: 1px solid #d1d1d6; padding: 8px 16px; display: flex; flex-wrap: wrap; align-items: center; gap: 16px; }
            h1 { font-size: 20px; margin: 0; }
            h2 { font-size: 18px; }
            h3 { font-size: 15px; margin: 0 0 8px; color: #3a3a3c; }
            nav button { background: none; border: 0; padding: 6px 10px; border-radius: 8px; font: inherit; cursor: pointer; color: #007aff; }
            nav button.on { background: #007aff; color: #fff; }
            main { padding: 16px; max-width: 1100px; margin: 0 auto; }
            .card { background: #fff; border-radius: 12px; padding: 12px 16px; margin: 0 0 12px; overflow-x: auto; }
            .bar { display: flex; gap: 16px; align-items: center; margin-bottom: 12px; }
            table { border-collapse: collapse; width: 100%; }
            th, td { text-align: start; padding: 4px 8px; border-bottom: 1px solid #e5e5ea; vertical-align: top; }
            th { font-weight: 600; color: #636366; }
            tr.link { cursor: pointer; }
            tr.link:hover { background: #f2f2f7; }
            .code { font: 600 28px/1.2 ui-monospace, monospace; letter-spacing: 4px; }
            #qr { width: 200px; height: 200px; }
            .err { color: #ff3b30; }
            .answer { white-space: pre-wrap; }
            input, select, button { font: inherit; }
            form input { padding: 6px 8px; min-width: 240px; }
            audio { height: 32px; }""".trimIndent(),
    )
}
