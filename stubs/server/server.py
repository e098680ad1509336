#!/usr/bin/env python3
"""Stand-in for the app's backend, which can't be had: one small server for every endpoint the app
calls, listening on the three local hosts MyServerClass points at (PHP 8888, Node 3000, Java 8080).
Each answer is computed from the request and what the server has stored; it starts from the seed
in data.json beside this file. Files under --www are served as the web pages, and
/wb_cache/sync_updates lists those changed since the app's last sync.
The user is the one the "firid" header names. POST /__reset goes back to the seed, GET /__state
shows what is stored.

Usage: python3 stubs/server/server.py [--www DIR]
"""
import argparse
import copy
import gzip
import json
import os
import threading
import time
from datetime import datetime, timezone
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

PORTS = (8888, 3000, 8080)
DATE = '%Y-%m-%d %H:%M:%S'
# liights, experience and grams of CO2 saved per km, by the server's activity type
RATES = {'walk': (10, 20, 120), 'bike': (8, 16, 120), 'bus': (3, 6, 60), 'railroad': (3, 6, 80),
         'car_share': (2, 4, 40), 'other': (1, 2, 0)}
SEED = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'data.json')))
LOCK = threading.Lock()
state = {}
www = None


def reset():
    state.clear()
    state.update(copy.deepcopy(SEED))
    state.update(events=[], sensor_data=[], fit_buckets=[], activities={}, queues={}, tokens={})


def now():
    return datetime.now(timezone.utc).strftime(DATE)


def user(firid):
    return state['users'].setdefault(firid, {'username': None, 'email': None, 'google_fit_active': False,
                                             'google_fit_last_time': None, 'tmd_sensor_data': 'none'})


def add_analytics(firid, q, body):
    state['events'].append(dict(q, firid=firid))
    return 200, {'result': 'ok', 'event_id': len(state['events'])}


def map_data(firid, q, body):
    ne_lat, ne_lon = float(q['northeast_lat']), float(q['northeast_lon'])
    sw_lat, sw_lon = float(q['southwest_lat']), float(q['southwest_lon'])
    off = set(str(f) for f in json.loads(q.get('deactivated_filters', '[]')))
    points = [dict(p, lat=str(p['lat']), lon=str(p['lon'])) for p in state['map_points']
              if sw_lat <= p['lat'] <= ne_lat and sw_lon <= p['lon'] <= ne_lon and str(p['filter_id']) not in off]
    return 200, {'button_segmentation': state['button_segmentation'], 'data_points': points}


def update_user(firid, q, body):
    me = user(firid)
    answer = {'username': 'not_sent', 'email': 'not_sent', 'profile_pic': 'not_sent', 'terms': 'not_sent'}
    if 'username' in q:
        name = q['username']
        if any(u.get('username') == name for f, u in state['users'].items() if f != firid):
            answer['username'] = 'already_in_use'
        elif len(name) < 3 or not name.replace('_', '').isalnum():
            answer['username'] = 'invalid:use at least 3 letters, digits or _'
        else:
            me['username'], answer['username'] = name, 'ok'
    if 'email' in q:
        email = q['email']
        if any(u.get('email') == email for f, u in state['users'].items() if f != firid):
            answer['email'] = 'already_in_use'
        elif '@' not in email:
            answer['email'] = 'invalid'
        else:
            me['email'], answer['email'] = email, 'ok'
    if 'profile_picture_url' in q:
        ok = q['profile_picture_url'].startswith('http')
        answer['profile_pic'] = 'ok' if ok else 'invalid'
        if ok:
            me['profile_picture_url'] = q['profile_picture_url']
    if 'terms' in q:
        answer['terms'] = 'ok' if q['terms'] == 'accepted' else 'error'
    if 'google_fit_active' in q:
        me['google_fit_active'] = q['google_fit_active'] == '1'
        answer['google_fit_active'] = 'ok'
    for key in ('name', 'second_name', 'ambassador_code', 'google_fit_last_time'):
        if key in q:
            me[key] = q[key]
    return 200, answer


def sync_updates(firid, q, body):
    since = q.get('sync_dt')
    since = None if since in (None, 'null') else datetime.fromisoformat(since).replace(tzinfo=timezone.utc).timestamp()
    updates = []
    for root, _, files in os.walk(www):
        for name in files:
            path = os.path.join(root, name)
            mtime = int(os.path.getmtime(path))
            if since is None or mtime > since:
                rel = os.path.relpath(path, www).replace(os.sep, '/')
                updates.append({'url': 'http://localhost:8888/phpliight/' + rel, 'lcs': None,
                                'dt_updated': datetime.fromtimestamp(mtime, timezone.utc).strftime(DATE)})
    return 200, {'updates': updates}


def pop_actions(firid):
    return state['queues'].pop(firid, [])


def get_actions(firid, q, body):
    return 200, {'actions': [{'action': a['action'], 'extra': a['action_extra']} for a in pop_actions(firid)]}


def translations(firid, q, body):
    texts = json.loads(q.get('stringsToTranslate', '[]'))
    return 200, {'textsObject': {t: state['translations'].get(t, t) for t in texts}}


def get_data(firid, q, body):
    me = user(firid)
    return 200, {'userData': {'firid': firid, 'username': me.get('username'), 'client': me.get('client', state['client'])}}


def fit_data(firid, q, body):
    buckets = body.get('buckets', [])
    state['fit_buckets'].extend(dict(b, firid=firid) for b in buckets)
    user(firid)['google_fit_last_time'] = now()
    return 200, {'result': 'ok', 'inserted': len(buckets)}


def sensor_data(firid, q, body):
    state['sensor_data'].append(body)
    return 200, {'result': 'ok', 'received': len(body.get('data', []))}


def update_token(firid, q, body):
    state['tokens'][firid] = body.get('token')
    return 200, {'result': 'ok'}


def get_user(firid, q, body):
    me = user(firid)
    actions = [] if q.get('actions') == '0' else pop_actions(firid)
    return 200, {'firid': firid, 'dynamicData': {'isGoogleFitActive': me['google_fit_active'],
                                                 'googleFitLastTime': me['google_fit_last_time']},
                 'tmdSensorData': me['tmd_sensor_data'], 'actions': actions}


def trigger_action(firid, q, body):
    actions = state['triggers'].get(q.get('atid'))
    if actions is None:
        return 404, {'error': 'unknown atid'}
    state['queues'].setdefault(firid, []).extend(actions)
    return 200, {'result': 'ok', 'queued': len(actions)}


def activity(firid, q, body):
    started = time.time()
    act = state['activities'].setdefault(body['activity_id'], {'firid': firid, 'type': body.get('activity_type'),
                                                               'points': {}, 'stopped': False})
    got = []
    for point in body.get('unvalidated_mappoints', []):
        act['points'][str(point['id'])] = float(point.get('distance_delta', 0))
        got.append(point['id'])
    km = sum(act['points'].values()) / 1000
    liights, exp, co2 = RATES.get(act['type'], RATES['other'])
    stop = body.get('acknowledge_stop') == 'yes'
    act['stopped'] = act['stopped'] or stop
    return 200, {'activity_id': body['activity_id'], 'took': round((time.time() - started) * 1000, 3),
                 'updated_mappoints': got, 'liights_coin': round(km * liights, 2), 'liights_exp': round(km * exp, 2),
                 'co2': round(km * co2, 2), 'acknowledge_stop': 'yes' if stop else 'no', 'on_need_stop': False}


ROUTES = {'add_analytics.php': add_analytics, 'get_initial_map_data.php': map_data, 'update_user.php': update_user,
          '/wb_cache/sync_updates': sync_updates, '/api/user/get_actions': get_actions,
          '/api/translations': translations, '/api/user/get_data': get_data,
          '/api/activities/automatic_detection/post_data': fit_data, '/sensorData/input_data': sensor_data,
          '/api/user/update_token': update_token, '/getUser': get_user, '/triggerAction': trigger_action,
          '/activity': activity}


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, body, kind='application/json'):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(code)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def handle_request(self):
        url = urlparse(self.path)
        q = {k: v[-1] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        raw = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if self.headers.get('Content-Encoding') == 'gzip':
            raw = gzip.decompress(raw)
        try:
            body = json.loads(raw) if raw else {}
        except ValueError:
            return self.answer(400, {'error': 'body is not JSON'})
        firid = self.headers.get('firid', 'null')
        with LOCK:
            if url.path == '/__reset':
                reset()
                return self.answer(200, {'result': 'ok'})
            if url.path == '/__state':
                return self.answer(200, state)
            route = next((f for p, f in ROUTES.items() if url.path == p or (p.endswith('.php') and url.path.endswith('/' + p))), None)
            if route:
                try:
                    return self.answer(*route(firid, q, body))
                except (KeyError, ValueError) as e:
                    return self.answer(400, {'error': repr(e)})
        rel = url.path[len('/phpliight'):] if url.path.startswith('/phpliight/') else url.path
        path = os.path.realpath(os.path.join(www, rel.lstrip('/')))
        if path.startswith(os.path.realpath(www) + os.sep) and os.path.isfile(path):
            return self.answer(200, open(path, 'rb').read(), 'text/html')
        self.answer(404, {'error': 'not found'})

    do_GET = do_POST = handle_request

    def log_message(self, fmt, *args):
        pass


def main():
    global www
    parser = argparse.ArgumentParser()
    parser.add_argument('--www', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'www'))
    www = os.path.abspath(parser.parse_args().www)
    os.makedirs(www, exist_ok=True)
    reset()
    servers = [ThreadingHTTPServer(('127.0.0.1', port), Handler) for port in PORTS]
    for server in servers[1:]:
        threading.Thread(target=server.serve_forever, daemon=True).start()
    print('backend stand-in listening on ports ' + ', '.join(map(str, PORTS)), flush=True)
    servers[0].serve_forever()


if __name__ == '__main__':
    main()
