// Stand-in for the promotions server (it can't be had here): the four calls the library makes,
// answered from the apps in data.json, on 127.0.0.1:3000. It records the sightings and views it
// is sent (GET /api/records shows them), logs each request, and serves the promotions' images.
const http = require('http');
const fs = require('fs');
const path = require('path');

const data = JSON.parse(fs.readFileSync(path.join(__dirname, 'data.json'), 'utf8'));
const records = { sightings: [], views: [] };
const PORT = 3000;

function send(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json' });
  res.end(JSON.stringify(body));
}

function promotionFor(app, sighting) {
  const found = (app.promotions || []).find((p) => p.uuid === sighting.uuid && p.major === sighting.major
    && p.minor === sighting.minor && p.status === sighting.status);
  return found ? found.promotion : {};
}

function route(req, res, body) {
  const parts = req.url.split('?')[0].split('/').filter(Boolean);
  const byToken = data.apps.find((a) => a.token === parts[2]);
  if (req.method === 'GET' && parts[0] === 'images') {
    const file = path.join(__dirname, 'images', path.basename(parts[1] || ''));
    if (!fs.existsSync(file)) return send(res, 404, { error: 404 });
    res.writeHead(200, { 'Content-Type': 'image/png' });
    return res.end(fs.readFileSync(file));
  }
  if (req.method === 'GET' && parts[1] === 'appconfig') {
    if (!byToken) return send(res, 401, { error: 1 });
    return send(res, 200, Object.assign({ api: `http://${req.headers.host}/api/` }, byToken.config));
  }
  if (req.method === 'GET' && parts[1] === 'active_promotions') {
    if (!byToken) return send(res, 401, { error: 1 });
    return send(res, 200, { active: byToken.active });
  }
  if (req.method === 'GET' && parts[1] === 'records') return send(res, 200, records);
  if (req.method === 'POST' && parts[1] === 'promotion_beacon') {
    const sighting = JSON.parse(body);
    const app = data.apps.find((a) => a.config.appID === sighting.applicationId);
    if (!app) return send(res, 401, { error: 2 });
    records.sightings.push(sighting);
    return send(res, 200, promotionFor(app, sighting));
  }
  if (req.method === 'POST' && parts[1] === 'open_promotion') {
    records.views.push(JSON.parse(body));
    return send(res, 200, {});
  }
  return send(res, 404, { error: 404 });
}

http.createServer((req, res) => {
  let body = '';
  req.on('data', (chunk) => { body += chunk; });
  req.on('end', () => {
    console.log(`${req.method} ${req.url} ${body}`);
    try {
      route(req, res, body);
    } catch (e) {
      send(res, 400, { error: 400 });
    }
  });
}).listen(PORT, '127.0.0.1', () => console.log(`promotions stub on 127.0.0.1:${PORT}`));
