// Hotel API stub: a small in-memory stand-in for the hotel's API server, used for tests and for
// running the Stay app here. Follows the API contract (shared API.md); state lives in memory, reset at each start.
// Run: node stubs/hotel-api.js PORT   (127.0.0.1 only; base URL http://127.0.0.1:PORT/hotel/api/v1)
'use strict';
const http = require('http');
const crypto = require('crypto');
const { URL } = require('url');

const PORT = Number(process.argv[2]) || 8080;
const PREFIX = '/hotel/api/v1';
const property = {
  name: 'Harbour View Hotel', accent: '#1F6F8B', id_types: ['Passport', 'National ID', 'Driving licence'],
  registration_terms: 'I confirm these details are correct and agree to the house rules. Check-out is by 11:00.',
};
const roomTypes = [ // price: euros a night; rooms: how many rooms of the type
  { id: 1, name: 'Classic Double', description: 'A quiet double facing the old town.', max_guests: 2, price: 120, rooms: 3 },
  { id: 2, name: 'Harbour Suite', description: 'A suite with a harbour balcony.', max_guests: 3, price: 210, rooms: 2 },
  { id: 3, name: 'Family Room', description: 'A double bed and two singles.', max_guests: 4, price: 165, rooms: 2 },
];
const LABELS = { confirmed: 'Confirmed', checked_in: 'Checked in', in_house: 'In house', checked_out: 'Checked out', cancelled: 'Cancelled' };
const stays = [];
const tokens = new Map(); // token -> stay

const money = (n) => '€' + n.toLocaleString('en-GB');
const roomTypeJson = (t) => ({ id: t.id, name: t.name, description: t.description, max_guests: t.max_guests, rate: money(t.price) + ' a night' });
const ymd = (d) => d.toISOString().slice(0, 10);
const today = () => ymd(new Date(Date.now() - new Date().getTimezoneOffset() * 6e4)); // local date
const isDate = (s) => typeof s === 'string' && /^\d{4}-\d\d-\d\d$/.test(s) && ymd(new Date(Date.parse(s) || 0)) === s;
const blank = (v) => typeof v !== 'string' || v.trim() === '';
const text = (v) => (blank(v) ? null : v.trim());
const int = (v, dflt) => (v == null || v === '' ? dflt : /^\d+$/.test(String(v)) ? Number(v) : NaN);
const newCode = () => {
  const c = Array.from({ length: 6 }, () => 'ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789'[crypto.randomInt(36)]).join('');
  return stays.some((s) => s.code === c) ? newCode() : c;
};
const booked = (id, a, d) => stays.filter((s) => s.room_type_id === id && s.status !== 'cancelled' && s.arrival < d && a < s.departure).length;
const fits = (t, guests, a, d) => guests <= t.max_guests && booked(t.id, a, d) < t.rooms;

const fail = (status, message, errors) => Object.assign(new Error(message), { status, errors });
const refuse = (field, msg) => { throw fail(422, msg, { [field]: [msg] }); };
// Collects field errors; check() throws one 422 carrying all of them.
const validator = () => {
  const errors = {};
  return {
    add: (field, msg) => (errors[field] = errors[field] || []).push(msg),
    check: () => { const f = Object.values(errors)[0]; if (f) throw fail(422, f[0], errors); },
  };
};
// Dates and guest numbers; `names` are the request's names for arrival and departure.
const checkStay = (v, a, d, adults, children, [an, dn]) => {
  if (!isDate(a)) v.add(an, 'Enter a valid date.');
  else if (a < today()) v.add(an, 'The arrival date can\'t be in the past.');
  if (!isDate(d)) v.add(dn, 'Enter a valid date.');
  else if (isDate(a) && d <= a) v.add(dn, 'The departure date must be after the arrival date.');
  if (!(adults >= 1)) v.add('adults', 'At least one adult is needed.');
  if (!(children >= 0)) v.add('children', 'Enter a number of children.');
};

const stayJson = (s) => ({
  code: s.code, status: s.status, status_label: LABELS[s.status], arrival: s.arrival, departure: s.departure,
  adults: s.adults, children: s.children, room_type: roomTypeJson(roomTypes.find((t) => t.id === s.room_type_id)),
  guest: s.guest, eta: s.eta, payment: { card_on_web: true }, web_url: `http://127.0.0.1:${PORT}/hotel/stay/${s.code}`, key: s.key,
});
// Creates a confirmed stay from a (validated) booking request.
const createStay = (b, adults, children) => {
  const stay = {
    code: newCode(), status: 'confirmed', arrival: b.check_in, departure: b.check_out, adults, children,
    room_type_id: b.room_type_id, eta: text(b.eta), special_requests: text(b.special_requests), key: null, requests: [],
    guest: { first_name: text(b.first_name), last_name: text(b.last_name), email: text(b.email), phone: text(b.phone), address: null, id_type: null, vehicle: null },
  };
  stays.push(stay);
  return stay;
};
const handOut = (stay, message) => {
  const token = crypto.randomBytes(24).toString('hex');
  tokens.set(token, stay);
  return { token, data: stayJson(stay), message };
};
const act = (s, status, message) => { s.status = status; return { data: stayJson(s), message }; };
const mustBe = (s, statuses, field, msg) => statuses.includes(s.status) || refuse(field, msg);

const routes = { // handler(query, body, stay) -> answer; a thrown error with a status is a refusal
  'GET /property': () => ({ data: property }),
  'GET /room-types': () => ({ data: roomTypes.map(roomTypeJson) }),
  'GET /availability': (q) => {
    const a = q.get('arrival'), d = q.get('departure'), adults = int(q.get('adults'), 1), children = int(q.get('children'), 0);
    const v = validator();
    checkStay(v, a, d, adults, children, ['arrival', 'departure']);
    v.check();
    const nights = Math.round((Date.parse(d) - Date.parse(a)) / 864e5);
    const rooms = roomTypes.map((t) => {
      const available = fits(t, adults + children, a, d);
      return { room_type_id: t.id, available, total: available ? money(t.price * nights) : null };
    });
    return { data: { arrival: a, departure: d, nights, rooms } };
  },
  'POST /bookings': (q, b) => {
    const v = validator(), adults = int(b.adults, 1), children = int(b.children, 0);
    checkStay(v, b.check_in, b.check_out, adults, children, ['check_in', 'check_out']);
    for (const f of ['first_name', 'last_name', 'email', 'phone']) if (blank(b[f])) v.add(f, 'This field is required.');
    if (!blank(b.email) && !/^[^\s@]+@[^\s@]+$/.test(b.email.trim())) v.add('email', 'Enter a valid email address.');
    if (b.agree !== true) v.add('agree', 'Please accept the terms to book.');
    v.check();
    const t = roomTypes.find((r) => r.id === b.room_type_id) || refuse('room', 'Choose a room.');
    if (adults + children > t.max_guests) refuse('room', `This room sleeps at most ${t.max_guests}.`);
    if (!fits(t, 0, b.check_in, b.check_out)) refuse('room', 'Sorry, this room is sold out for those dates.');
    const stay = createStay(b, adults, children);
    return handOut(stay, `Booked! Your confirmation number is ${stay.code}.`);
  },
  'POST /lookup': (q, b) => {
    const v = validator();
    if (blank(b.code)) v.add('code', 'Enter your confirmation number.');
    if (blank(b.last_name)) v.add('last_name', 'Enter your last name.');
    v.check();
    const stay = stays.find((s) => s.code === b.code.trim().toUpperCase() && s.guest.last_name.toLowerCase() === b.last_name.trim().toLowerCase());
    return handOut(stay || refuse('code', 'We couldn\'t find a booking with that confirmation number and last name.'), null);
  },
  'POST /demo': () => {
    const a = today(), d = ymd(new Date(Date.parse(a) + 2 * 864e5));
    const t = roomTypes.find((r) => fits(r, 2, a, d)) || roomTypes[0];
    return handOut(createStay({ check_in: a, check_out: d, room_type_id: t.id, eta: '15:00', first_name: 'Alex', last_name: 'Demo',
      email: 'alex.demo@example.com', phone: '+44 20 7946 0000' }, 2, 0), 'Here\'s a demo stay to try.');
  },
  'GET /stay': (q, b, s) => ({ data: stayJson(s) }),
  'POST /stay/check-in': (q, b, s) => {
    mustBe(s, ['confirmed'], 'reservation', 'This stay can\'t be checked in online now.');
    const v = validator();
    for (const f of ['first_name', 'last_name']) if (blank(b[f])) v.add(f, 'This field is required.');
    if (!property.id_types.includes(b.id_type)) v.add('id_type', 'Choose an ID type.');
    if (!/^[A-Za-z0-9]{4}$/.test(b.id_last4)) v.add('id_last4', 'Enter the last four letters or digits of your ID.');
    if (b.agree !== true) v.add('agree', 'Please accept the registration terms.');
    if (!/^data:image\/png;base64,[A-Za-z0-9+/]+=*$/.test(b.signature)) v.add('signature', 'Please sign.');
    v.check();
    Object.assign(s.guest, { first_name: text(b.first_name), last_name: text(b.last_name), phone: text(b.phone) || s.guest.phone,
      address: text(b.address), id_type: b.id_type, vehicle: text(b.vehicle) });
    s.eta = text(b.eta) || s.eta;
    return act(s, 'checked_in', 'You\'re checked in. Collect your key on arrival.');
  },
  'POST /stay/collect': (q, b, s) => {
    mustBe(s, ['checked_in'], 'room', 'Check in online first.');
    const taken = stays.filter((o) => o.status === 'in_house' && o.room_type_id === s.room_type_id).map((o) => o.key.room);
    let n = 1;
    while (taken.includes(`${s.room_type_id}0${n}`)) n++;
    s.key = { room: `${s.room_type_id}0${n}`, floor: String(s.room_type_id), door_code: String(crypto.randomInt(1e5, 1e6)) };
    return act(s, 'in_house', `Welcome! You're in room ${s.key.room} on floor ${s.key.floor}.`);
  },
  'POST /stay/checkout': (q, b, s) => {
    mustBe(s, ['in_house'], 'reservation', 'Only a stay in house can check out.');
    return act(s, 'checked_out', 'You\'re checked out. Thanks for staying with us!');
  },
  'POST /stay/cancel': (q, b, s) => {
    mustBe(s, ['confirmed', 'checked_in'], 'reservation', 'This stay can no longer be cancelled.');
    return act(s, 'cancelled', 'Your booking was cancelled.');
  },
  'POST /stay/requests': (q, b, s) => {
    if (blank(b.message)) refuse('message', 'Enter your request.');
    if (b.message.trim().length > 500) refuse('message', 'Keep your request to 500 characters.');
    s.requests.push(b.message.trim());
    return act(s, s.status, 'Your request was sent to the front desk.');
  },
};

const readBody = (req) => new Promise((resolve, reject) => {
  let data = '';
  req.setEncoding('utf8').on('data', (c) => (data += c)).on('error', reject).on('end', () => {
    try {
      const b = data.trim() ? JSON.parse(data) : {};
      if (b && typeof b === 'object' && !Array.isArray(b)) return resolve(b);
    } catch (e) { /* not JSON */ }
    reject(fail(400, 'The request body is not valid JSON.'));
  });
});

http.createServer(async (req, res) => {
  let status = 200, body;
  try {
    const url = new URL(req.url, 'http://127.0.0.1');
    const path = url.pathname.replace(/\/+$/, '');
    const route = path.startsWith(PREFIX + '/') && routes[`${req.method} ${path.slice(PREFIX.length)}`];
    if (!route) throw fail(404, 'Not found.');
    const b = req.method === 'POST' ? await readBody(req) : {};
    const m = /^Bearer\s+(\S+)$/i.exec(req.headers.authorization || '');
    const stay = (m && tokens.get(m[1])) || null;
    if (!stay && path.startsWith(PREFIX + '/stay')) throw fail(401, 'This stay is no longer available. Please find it again.');
    body = route(url.searchParams, b, stay);
  } catch (e) {
    if (!e.status) { console.error(e); e = fail(500, 'Something went wrong.'); }
    status = e.status;
    body = e.errors ? { message: e.message, errors: e.errors } : { message: e.message };
  }
  res.writeHead(status, { 'Content-Type': 'application/json; charset=utf-8' }).end(JSON.stringify(body));
}).listen(PORT, '127.0.0.1', () => console.log(`hotel API stub listening on http://127.0.0.1:${PORT}${PREFIX}`));
