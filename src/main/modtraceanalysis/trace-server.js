// Trace analyzer that `mod trace <builds|runs|syncs> analyze` unpacks from
// META-INF/modtraceanalysis/modtraceanalysis.zip (this file, zipped) and starts under Node.js:
//
//   node trace-server.js --port <port> --mode <build|run|sync> <trace.csv|log.zip>...
//
// It reads the trace CSVs (a log.zip contributes every *.csv entry, and its <path>/<branch>/build.log
// entries as logs), groups failed repositories by the first error line of their log (numbers, paths
// and quoted text taken out, so similar failures fall together), prints SERVER_READY once listening
// and serves the result on localhost: `/` as a page, `/api/traces` as JSON.
'use strict';
const fs = require('fs');
const http = require('http');
const path = require('path');
const zlib = require('zlib');

function parseArgs(argv) {
    const opts = {port: 0, mode: 'build', files: []};
    for (let i = 0; i < argv.length; i++) {
        if (argv[i] === '--port') opts.port = parseInt(argv[++i], 10);
        else if (argv[i] === '--mode') opts.mode = argv[++i];
        else opts.files.push(argv[i]);
    }
    return opts;
}

/** RFC 4180 CSV: quoted cells may hold commas, line breaks and doubled quotes. */
function parseCsv(text) {
    const rows = [];
    let row = [], cell = '', quoted = false;
    for (let i = 0; i < text.length; i++) {
        const c = text[i];
        if (quoted) {
            if (c === '"' && text[i + 1] === '"') { cell += '"'; i++; }
            else if (c === '"') quoted = false;
            else cell += c;
        } else if (c === '"') quoted = true;
        else if (c === ',') { row.push(cell); cell = ''; }
        else if (c === '\n' || c === '\r') {
            if (c === '\r' && text[i + 1] === '\n') i++;
            row.push(cell); rows.push(row); row = []; cell = '';
        } else cell += c;
    }
    if (cell !== '' || row.length > 0) { row.push(cell); rows.push(row); }
    const nonEmpty = rows.filter(r => r.length > 1 || r[0] !== '');
    if (nonEmpty.length === 0) return [];
    const header = nonEmpty[0];
    return nonEmpty.slice(1).map(r => Object.fromEntries(header.map((h, i) => [h, r[i] === undefined ? '' : r[i]])));
}

/** The entries of a zip file (stored or deflated), read through its central directory. */
function readZip(file) {
    const buf = fs.readFileSync(file);
    let eocd = -1;
    for (let i = buf.length - 22; i >= Math.max(0, buf.length - 65557); i--) {
        if (buf.readUInt32LE(i) === 0x06054b50) { eocd = i; break; }
    }
    if (eocd < 0) throw new Error('Not a zip file: ' + file);
    const count = buf.readUInt16LE(eocd + 10);
    let p = buf.readUInt32LE(eocd + 16);
    const entries = {};
    for (let n = 0; n < count; n++) {
        const method = buf.readUInt16LE(p + 10);
        const size = buf.readUInt32LE(p + 20);
        const nameLen = buf.readUInt16LE(p + 28), extraLen = buf.readUInt16LE(p + 30), commentLen = buf.readUInt16LE(p + 32);
        const local = buf.readUInt32LE(p + 42);
        const name = buf.toString('utf8', p + 46, p + 46 + nameLen);
        p += 46 + nameLen + extraLen + commentLen;
        if (name.endsWith('/')) continue;
        const start = local + 30 + buf.readUInt16LE(local + 26) + buf.readUInt16LE(local + 28);
        const data = buf.subarray(start, start + size);
        entries[name] = method === 8 ? zlib.inflateRawSync(data) : data;
    }
    return entries;
}

function load(files) {
    const rows = [], logs = {};
    for (const file of files) {
        if (file.endsWith('.zip')) {
            const entries = readZip(file);
            for (const [name, data] of Object.entries(entries)) {
                if (name.endsWith('.csv')) rows.push(...parseCsv(data.toString('utf8')).map(r => ({...r, source: file})));
                else if (name.endsWith('.log')) logs[path.posix.dirname(name)] = data.toString('utf8');
            }
        } else {
            rows.push(...parseCsv(fs.readFileSync(file, 'utf8')).map(r => ({...r, source: file})));
        }
    }
    return {rows, logs};
}

/** The first line of a log that reads like an error, with the details that differ between repositories taken out. */
function signature(log) {
    if (!log) return null;
    const line = log.split(/\r?\n/).find(l => /\b(error|exception|failed|failure|fatal)\b/i.test(l));
    if (!line) return null;
    return line.trim()
        .replace(/(["'`]).*?\1/g, '$1…$1')
        .replace(/(?:[A-Za-z]:)?(?:[\/\\][\w.@-]+){2,}/g, '<path>')
        .replace(/\b[0-9a-f]{7,}\b/gi, '<id>')
        .replace(/\d+(\.\d+)*/g, '<n>')
        .slice(0, 200);
}

function analyze(mode, {rows, logs}) {
    const col = name => mode + name.charAt(0).toUpperCase() + name.slice(1);
    const traces = rows.map(r => {
        const start = Date.parse(r[col('startTime')]), end = Date.parse(r[col('endTime')]);
        let log = logs[r.path + '/' + r.branch];
        const logFile = r[col('log')];
        if (!log && logFile && fs.existsSync(logFile)) log = fs.readFileSync(logFile, 'utf8');
        // A build of a single repository keeps its build.log beside the session's trace.csv.
        const beside = path.join(path.dirname(r.source), mode + '.log');
        if (!log && !r.source.endsWith('.zip') && fs.existsSync(beside)) log = fs.readFileSync(beside, 'utf8');
        const outcome = r[col('outcome')] || (r[col('success')] === 'true' ? 'Succeeded' : 'Unknown');
        return {
            id: r.id, org: r.org, origin: r.origin, path: r.path, branch: r.branch, outcome,
            durationMs: isNaN(start) || isNaN(end) ? null : end - start,
            failure: outcome === 'Succeeded' ? null : (signature(log) || (log ? 'No error line in the log' : 'No log available')),
            fields: r
        };
    });
    const outcomes = {};
    traces.forEach(t => outcomes[t.outcome] = (outcomes[t.outcome] || 0) + 1);
    const clusters = {};
    traces.filter(t => t.failure).forEach(t => (clusters[t.failure] = clusters[t.failure] || []).push(t.path + '@' + t.branch));
    const durations = traces.map(t => t.durationMs).filter(d => d !== null);
    return {
        mode, total: traces.length, outcomes,
        averageDurationMs: durations.length ? Math.round(durations.reduce((a, b) => a + b, 0) / durations.length) : null,
        failureClusters: Object.entries(clusters).sort((a, b) => b[1].length - a[1].length)
            .map(([signature, repositories]) => ({signature, count: repositories.length, repositories})),
        traces
    };
}

const esc = s => String(s === null || s === undefined ? '' : s).replace(/[&<>"]/g, c => ({'&': '&amp;', '<': '&lt;', '>': '&gt;', '"': '&quot;'}[c]));

function page(result) {
    const title = result.mode.charAt(0).toUpperCase() + result.mode.slice(1) + ' trace analysis';
    return `<!DOCTYPE html><html><head><meta charset="utf-8"><title>${esc(title)}</title>
<style>body{font-family:sans-serif;margin:2em}table{border-collapse:collapse}td,th{border:1px solid #ccc;padding:4px 8px;text-align:left}
.Succeeded{color:#27a34c}.Failed{color:#d33}</style></head><body>
<h1>${esc(title)}</h1>
<p>${result.total} repositories: ${Object.entries(result.outcomes).map(([o, n]) => `<span class="${esc(o)}">${esc(o)} ${n}</span>`).join(', ')}
${result.averageDurationMs === null ? '' : ` &middot; average duration ${result.averageDurationMs} ms`}</p>
<h2>Failure clusters</h2>
${result.failureClusters.length === 0 ? '<p>No failures.</p>' : `<table><tr><th>Count</th><th>Failure</th><th>Repositories</th></tr>
${result.failureClusters.map(c => `<tr><td>${c.count}</td><td><code>${esc(c.signature)}</code></td><td>${c.repositories.map(esc).join('<br>')}</td></tr>`).join('\n')}</table>`}
<h2>Repositories</h2>
<table><tr><th>${result.mode} id</th><th>Repository</th><th>Branch</th><th>Outcome</th><th>Duration (ms)</th></tr>
${result.traces.map(t => `<tr><td>${esc(t.id)}</td><td>${esc(t.origin)}/${esc(t.path)}</td><td>${esc(t.branch)}</td><td class="${esc(t.outcome)}">${esc(t.outcome)}</td><td>${esc(t.durationMs)}</td></tr>`).join('\n')}
</table></body></html>`;
}

const opts = parseArgs(process.argv.slice(2));
const result = analyze(opts.mode, load(opts.files));
const server = http.createServer((req, res) => {
    const url = req.url.split('?')[0];
    if (req.method !== 'GET') { res.writeHead(405); res.end(); }
    else if (url === '/api/traces') { res.writeHead(200, {'Content-Type': 'application/json'}); res.end(JSON.stringify(result)); }
    else if (url === '/') { res.writeHead(200, {'Content-Type': 'text/html; charset=utf-8'}); res.end(page(result)); }
    else { res.writeHead(404); res.end(); }
});
server.listen(opts.port, 'localhost', () => {
    console.log(`Analyzing ${result.total} ${opts.mode} trace(s) at http://localhost:${server.address().port}`);
    console.log('SERVER_READY');
});
for (const signal of ['SIGINT', 'SIGTERM']) process.on(signal, () => server.close(() => process.exit(0)));
