#!/usr/bin/env python3
"""Stand-in for the content server that the app reads everything from: the configuration,
delivery, entitlement and logging services, answered on 127.0.0.1 from a folder of sample
content (default: sample/ beside this file). Every reply is computed from the request and the
folder as it is at that moment, so a test may edit a copy of the folder while the server runs.

    python3 stubs/server/content_server.py [--port 8642] [--root DIR] [--page-size 2] [--exit-on-eof]

The URL map and the sample's contents are described in the README.
Python 3 standard library only.
"""
import argparse
import base64
import datetime
import hashlib
import hmac
import json
import os
import re
import secrets
import struct
import sys
import threading
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit
from xml.sax.saxutils import escape, quoteattr

# Entity type (as in URLs and "entityType") -> sample folder and media type.
FOLDERS = {'article': 'articles', 'view': 'views', 'layout': 'layouts',
           'cardTemplate': 'cardTemplates', 'banner': 'banners'}
MEDIA = {t: 'application/vnd.adobe.%s+json; version=1' % s for t, s in [
    ('publication', 'publication'), ('view', 'view'), ('viewelements', 'viewelements'),
    ('layout', 'layout'), ('cardTemplate', 'cardtemplate'), ('article', 'article'),
    ('banner', 'banner'), ('productids', 'productids')]}
# Keys of the sample's entity files that the server turns into links instead of copying.
REFS = {'thumbnail', 'logo', 'background', 'layout', 'cardTemplates', 'elements',
        'sharedResources', 'topLevelContent', 'index', 'overlays'}
NAME = re.compile(r'^[A-Za-z0-9_-]+$')
SIGNING_KEY_ID = 'key-1'


class HttpError(Exception):
    def __init__(self, status, message):
        super().__init__(message)
        self.status = status


def iso(seconds):
    t = datetime.datetime.fromtimestamp(seconds, datetime.timezone.utc)
    return t.strftime('%Y-%m-%dT%H:%M:%S.') + '%03dZ' % (t.microsecond // 1000)


def md5_base64(data):
    """The form the app's downloader checks: Base64 of the raw 16-byte digest."""
    return base64.b64encode(hashlib.md5(data).digest()).decode('ascii')


def png_size(path):
    with open(path, 'rb') as f:
        head = f.read(24)
    if head[:8] != b'\x89PNG\r\n\x1a\n':
        return None
    return struct.unpack('>II', head[16:24])


class Content:
    """The delivery service: documents built from the sample folder on every request."""

    def __init__(self, root, page_size):
        self.root = os.path.realpath(root)
        self.page_size = page_size

    # ---- files ----

    def path(self, *parts):
        """A path inside the root; names from URLs never climb out of it."""
        full = os.path.realpath(os.path.join(self.root, *parts))
        if full != self.root and not full.startswith(self.root + os.sep):
            raise HttpError(404, 'outside the content root')
        return full

    def read_json(self, *parts):
        full = self.path(*parts)
        if not os.path.isfile(full):
            raise HttpError(404, 'no such entity: ' + '/'.join(parts))
        with open(full, encoding='utf-8') as f:
            return json.load(f), os.path.getmtime(full)

    def files(self, folder):
        """Relative paths ('/'-separated) of the files under folder, sorted."""
        out = []
        for dirpath, dirnames, filenames in os.walk(folder):
            dirnames.sort()
            for name in sorted(filenames):
                out.append(os.path.relpath(os.path.join(dirpath, name), folder).replace(os.sep, '/'))
        return out

    # ---- hrefs ----

    def publication_name(self):
        return self.read_json('publication.json')[0]['name']

    def href(self, *parts):
        return '/publication/' + '/'.join((self.publication_name(),) + parts)

    def meta(self, etype, name):
        if etype not in FOLDERS or not NAME.match(name):
            raise HttpError(404, 'no such entity: %s/%s' % (etype, name))
        return self.read_json(FOLDERS[etype], name + '.json')

    def entity_href(self, etype, name):
        """The versioned href of the entity's current version (its selfHref)."""
        return '%s;version=%s' % (self.href(etype, name), self.meta(etype, name)[0].get('version', '1'))

    def entity_link(self, etype, name):
        return {'href': self.entity_href(etype, name), 'entityId': name, 'entityName': name}

    def image_link(self, filename):
        full = self.path('images', filename)
        if not os.path.isfile(full):
            raise HttpError(500, 'sample names a missing image: ' + filename)
        link = {'href': self.href('images', filename)}
        size = png_size(full)
        if size:
            link['width'], link['height'] = str(size[0]), str(size[1])
        return link

    # ---- entity documents ----

    def publication(self):
        meta, mtime = self.read_json('publication.json')
        name = meta['name']
        self_href = '/publication/' + name
        doc = self.common(meta, mtime, name, name, self_href)
        links = {'self': {'href': self_href}, 'latestVersion': {'href': self_href},
                 'getEntity': {'href': self_href + '/{entityType}/{entityName}'},
                 'topLevelContentBrowsePage': self.entity_link('view', meta['topLevelContent'])}
        if 'logo' in meta:
            links['logo'] = self.image_link(meta['logo'])
        doc['links'] = links
        return doc

    def common(self, meta, mtime, entity_id, name, self_href):
        """The fields every entity has, then the sample file's own fields as they are."""
        when = iso(mtime)
        doc = {'selfHref': self_href, 'entityId': entity_id, 'publicationId': self.publication_name(),
               'name': name, 'version': str(meta.get('version', '1')),
               'published': meta.get('published', when), 'created': meta.get('created', when),
               'modified': meta.get('modified', when)}
        for key, value in meta.items():
            if key not in REFS and key not in doc:
                doc[key] = value
        return doc

    def entity(self, etype, name):
        meta, mtime = self.meta(etype, name)
        base = self.href(etype, name)
        self_href = self.entity_href(etype, name)
        doc = self.common(meta, mtime, name, name, self_href)
        links = {'self': {'href': self_href}, 'latestVersion': {'href': base}}
        if 'thumbnail' in meta:
            links['thumbnail'] = self.image_link(meta['thumbnail'])
        if etype in ('article', 'view', 'banner'):
            doc.setdefault('productIds', [])
        if etype == 'article':
            doc.setdefault('accessState', 'free')
            links['articleFolio'] = {'href': base + '/manifest.xml'}
            links['contentUrl'] = {'href': base + '/manifest.json'}
            links['productIds'] = {'href': base + '/productIds'}
        elif etype == 'view':
            doc.setdefault('openTo', 'browsePage')
            doc.setdefault('readingPosition', 'retain')
            links['elements'] = {'href': base + '/elements/1'}
            links['layout'] = self.entity_link('layout', meta['layout'])
            links['findElement'] = {'href': base + '/find/{entityType}/{entityName}'}
            if 'background' in meta:
                links['background'] = self.image_link(meta['background'])
        elif etype == 'layout':
            links['cardTemplates'] = [self.entity_link('cardTemplate', t) for t in meta.get('cardTemplates', [])]
        doc['links'] = links
        return doc

    # ---- collection elements ----

    def element_refs(self, view):
        """[(entityType, name, cardTemplate)] of a view, in order."""
        meta = self.meta('view', view)[0]
        templates = self.meta('layout', meta['layout'])[0].get('cardTemplates', [])
        refs = []
        for item in meta.get('elements', []):
            ref = item if isinstance(item, str) else item['ref']
            template = None if isinstance(item, str) else item.get('cardTemplate')
            etype, name = ref.split('/', 1)
            refs.append((etype, name, template or (templates[0] if templates else None)))
        return refs

    def elements_page(self, view, page):
        refs = self.element_refs(view)
        pages = max(1, (len(refs) + self.page_size - 1) // self.page_size)
        if page < 1 or page > pages:
            raise HttpError(404, 'view %s has %d element pages' % (view, pages))
        base = self.href('view', view) + '/elements/'
        elements = []
        for index in range((page - 1) * self.page_size, min(len(refs), page * self.page_size)):
            etype, name, template = refs[index]
            element = self.entity(etype, name)
            element['entityType'] = etype
            element['sortValue'] = '%04d' % (index + 1)
            # A page carries each element's summary: the app refreshes it from its self link.
            element['isShell'] = True
            if template:
                element['links']['cardTemplate'] = self.entity_link('cardTemplate', template)
            elements.append(element)
        links = {'self': {'href': base + str(page)}}
        if page < pages:
            links['next'] = {'href': base + str(page + 1)}
        if page > 1:
            links['prev'] = {'href': base + str(page - 1)}
        return {'totalNumberOfItems': len(refs), 'elements': elements, 'links': links}

    def find_element(self, view, etype, name):
        for index, (t, n, _) in enumerate(self.element_refs(view)):
            if (t, n) == (etype, name):
                return self.elements_page(view, index // self.page_size + 1)
        raise HttpError(404, 'view %s has no element %s/%s' % (view, etype, name))

    # ---- article files ----

    def article_manifest_xml(self, name):
        meta = self.meta('article', name)[0]
        folder = self.path('articles', name)
        files = self.files(folder)
        index = meta.get('index') or ('Article.xml' if 'Article.xml' in files else 'index.html')
        index_type = 'text/html' if index.endswith(('.html', '.htm')) else 'application/xml'
        overlays = meta.get('overlays')
        if overlays is None and index_type != 'text/html' and 'Overlays.xml' in files:
            overlays = 'Overlays.xml'
        head = '<manifest index=%s indexType=%s' % (quoteattr(index), quoteattr(index_type))
        if overlays:
            head += ' overlays=%s' % quoteattr(overlays)
        lines = ['<?xml version="1.0" encoding="UTF-8"?>', head + '>']
        for rel in files:
            with open(os.path.join(folder, rel), 'rb') as f:
                data = f.read()
            priority = 0 if rel in (index, overlays) else 1
            lines.append('    <resource href=%s md5=%s length="%d" priority="%d"/>'
                         % (quoteattr(rel), quoteattr(md5_base64(data)), len(data), priority))
        lines.append('</manifest>')
        return ('\n'.join(lines) + '\n').encode('utf-8')

    def article_manifest_json(self, name):
        meta = self.meta('article', name)[0]
        return {'sharedResources': [{'href': self.href('sharedResource', s)} for s in meta.get('sharedResources', [])]}

    def shared_resource_folder(self, name):
        folder = self.path('sharedResources', name)
        if not NAME.match(name) or not os.path.isdir(folder):
            raise HttpError(404, 'no such shared resource: ' + name)
        return folder

    def shared_resource_manifest(self, name):
        folder = self.shared_resource_folder(name)
        base = self.href('sharedResource', name) + '/'
        resources = []
        for rel in self.files(folder):
            with open(os.path.join(folder, rel), 'rb') as f:
                data = f.read()
            resources.append({'href': base + rel, 'md5': md5_base64(data), 'length': len(data), 'priority': 0})
        return {'resources': resources}

    def allowed_products(self, article):
        """Product ids that open the article: its own and those of the views listing it."""
        products = set(self.meta('article', article)[0].get('productIds', []))
        views = self.path('views')
        for filename in sorted(os.listdir(views)) if os.path.isdir(views) else []:
            if filename.endswith('.json'):
                view = filename[:-5]
                if ('article', article) in [(t, n) for t, n, _ in self.element_refs(view)]:
                    products.update(self.meta('view', view)[0].get('productIds', []))
        return products


class Entitlements:
    """The entitlement service: devices, sign-in against users.json, receipts, tickets, metering.
    Its state lives in memory; entitlement.json gives the offers, integrators and metering rules,
    purchases.json the store purchases that a receipt must match."""

    def __init__(self, content):
        self.content = content
        self.lock = threading.Lock()
        self.secret = secrets.token_bytes(16)
        self.devices = {}       # deviceTicket -> {'deviceId', 'uuid', 'receipts': set, 'consumed': list}
        self.tokens = {}        # authToken -> emailAddress
        self.user_receipts = {}  # emailAddress -> set of product ids bought while signed in
        self.tickets = {}       # accessTicket -> (emailAddress or None, deviceTicket, productId)

    def config(self):
        return self.content.read_json('entitlement.json')[0]

    def users(self):
        return self.content.read_json('users.json')[0].get('users', [])

    def sign(self, ticket):
        return hmac.new(self.secret, ticket.encode('utf-8'), hashlib.sha256).hexdigest()

    def owned(self, email, device_ticket):
        products = set(self.devices.get(device_ticket, {}).get('receipts', ()))
        if email:
            for user in self.users():
                if user.get('emailAddress') == email:
                    products.update(user.get('productIds', []))
            products.update(self.user_receipts.get(email, ()))
        return products

    def handle(self, op, query, body):
        """Returns the XML of the result element (always sent with HTTP 200)."""
        if query.get('appId') != self.content.publication_name():
            return result(400, 'ProjectConfiguration')
        with self.lock:
            if op == 'RegisterDevice':
                if not query.get('uuid'):
                    return result(400, 'InvalidRequest')
                ticket = 'dt-' + secrets.token_hex(8)
                device_id = 'dev-%d' % (len(self.devices) + 1)
                self.devices[ticket] = {'deviceId': device_id, 'uuid': query['uuid'], 'receipts': set(), 'consumed': []}
                return result(200, None, '<deviceId>%s</deviceId><deviceTicket>%s</deviceTicket>' % (device_id, ticket))
            if op == 'SignInWithCredentials':
                try:
                    credentials = ET.fromstring(body)
                except ET.ParseError:
                    return result(400, 'InvalidRequest')
                email = (credentials.findtext('emailAddress') or '').strip()
                password = credentials.findtext('password') or ''
                if not any(u.get('emailAddress') == email and u.get('password') == password for u in self.users()):
                    return result(401, 'InvalidCredentials')
                token = 'tok-' + secrets.token_hex(8)
                self.tokens[token] = email
                return result(200, None, '<authToken>%s</authToken>' % token)
            device_ticket = query.get('deviceTicket')
            device = self.devices.get(device_ticket)
            if device is None:
                return result(401, 'InvalidTicket')
            email = None
            if 'authToken' in query:
                email = self.tokens.get(query['authToken'])
                if email is None:
                    return result(401, 'InvalidTicket')
            listed = [p for p in query.get('productIds', '').split(',') if p]
            if op == 'Entitlements':
                out = []
                for product in sorted(self.owned(email, device_ticket)):
                    if listed and product not in listed:
                        continue
                    ticket = 'at-' + secrets.token_hex(8)
                    self.tickets[ticket] = (email, device_ticket, product)
                    out.append('<entitlement productId=%s><signature>%s</signature><signingKeyId>%s</signingKeyId>'
                               '<accessTicket>%s</accessTicket></entitlement>'
                               % (quoteattr(product), self.sign(ticket), SIGNING_KEY_ID, ticket))
                return result(200, None, '<entitlements>%s</entitlements>' % ''.join(out))
            if op == 'Offers':
                offers = self.config().get('offers', {})
                return result(200, None, '<offers>%s</offers>' % ''.join(
                    '<offer productId=%s>%s</offer>' % (quoteattr(p), escape(offers[p])) for p in listed if p in offers))
            if op == 'Integrators':
                return result(200, None, '<integrators>%s</integrators>' % ''.join(
                    '<integrator id=%s/>' % quoteattr(i) for i in self.config().get('integrators', [])))
            if op in ('ArticlePreview', 'ConsumeArticlePreview'):
                rules = self.config().get('articlePreview', {})
                threshold = int(rules.get('threshold', 0))
                article = query.get('articleId')
                if (op == 'ConsumeArticlePreview' and rules.get('enabled') and article
                        and article not in device['consumed'] and len(device['consumed']) < threshold):
                    device['consumed'].append(article)
                return result(200, None, article_preview(rules, threshold, device['consumed']))
            if op == 'AddReceipt':
                try:
                    receipt = ET.fromstring(body)
                except ET.ParseError:
                    return result(400, 'InvalidPurchase')
                product = receipt.findtext('productId') or ''
                purchase = {k: receipt.findtext(k) for k in ('productId', 'orderId', 'purchaseToken')}
                if (product not in self.config().get('offers', {})
                        or purchase not in self.content.read_json('purchases.json')[0].get('purchases', [])):
                    return result(400, 'InvalidPurchase')
                device['receipts'].add(product)
                if email:
                    self.user_receipts.setdefault(email, set()).add(product)
                return result(200, None)
        raise HttpError(404, 'no entitlement operation ' + op)

    def check_headers(self, article, headers):
        """Raises 401 (no valid ticket) or 403 (ticket for another product) for a protected article."""
        signature = headers.get('x-es-signature')
        key_id = headers.get('x-es-signing-key-id')
        encoded = headers.get('x-es-ticket')
        if not (signature and key_id and encoded):
            raise HttpError(401, 'protected content: x-es-signature, x-es-signing-key-id and x-es-ticket required')
        try:
            ticket = base64.b64decode(encoded, validate=True).decode('utf-8')
        except ValueError:
            raise HttpError(401, 'x-es-ticket is not Base64')
        with self.lock:
            grant = self.tickets.get(ticket)
            valid = (grant is not None and key_id == SIGNING_KEY_ID
                     and hmac.compare_digest(signature, self.sign(ticket))
                     and grant[2] in self.owned(grant[0], grant[1]))
        if not valid:
            raise HttpError(401, 'entitlement ticket invalid')
        if grant[2] not in self.content.allowed_products(article):
            raise HttpError(403, 'entitlement ticket is for %s, not a product of this article' % grant[2])


def result(code, error_code, inner=''):
    """The entitlement service's answer: <result httpResponseCode [errorCode]>inner</result>."""
    attrs = ' httpResponseCode="%d"' % code + (' errorCode=%s' % quoteattr(error_code) if error_code else '')
    element = '<result%s>%s</result>' % (attrs, inner) if inner else '<result%s/>' % attrs
    return '<?xml version="1.0" encoding="UTF-8"?>\n' + element


def article_preview(rules, threshold, consumed):
    now = datetime.datetime.now(datetime.timezone.utc)
    next_month = datetime.datetime(now.year + now.month // 12, now.month % 12 + 1, 1, tzinfo=datetime.timezone.utc)
    return ('<articlePreview enabled="%s" period=%s threshold="%d" nextPeriodStart="%d" remainingPreviews="%d">%s'
            '</articlePreview>' % ('true' if rules.get('enabled') else 'false', quoteattr(rules.get('period', 'month')),
                                   threshold, int(next_month.timestamp() * 1000), max(0, threshold - len(consumed)),
                                   ''.join('<consumed>%s</consumed>' % escape(a) for a in consumed)))


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    server_version = 'SampleContentServer/1'

    def log_message(self, fmt, *args):
        sys.stderr.write('%s %s\n' % (self.address_string(), fmt % args))

    def do_GET(self):
        self.dispatch()

    def do_POST(self):
        self.dispatch()

    def dispatch(self):
        length = int(self.headers.get('Content-Length') or 0)
        body = self.rfile.read(length) if length else b''
        url = urlsplit(self.path)
        query = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        try:
            self.route(url.path, query, body)
        except HttpError as e:
            self.send(e.status, (str(e) + '\n').encode('utf-8'), 'text/plain; charset=utf-8')
        except (KeyError, ValueError, OSError) as e:
            self.send(500, ('sample content error: %r\n' % e).encode('utf-8'), 'text/plain; charset=utf-8')

    def route(self, path, query, body):
        server = self.server
        content = server.content
        parts = path.split('/')[1:]
        if parts[:1] == ['config']:
            if parts != ['config', '1'] or query.get('role') != 'viewer':
                raise HttpError(404, 'the configuration service answers /config/1?role=viewer')
            base = 'http://localhost:%d' % server.server_address[1]
            xml = ('<?xml version="1.0" encoding="UTF-8"?>\n<result><endpoints><edge>%s</edge>'
                   '<preview_edge>%s/preview</preview_edge><entitlement>%s/entitlement</entitlement>'
                   '<logging>%s/logging</logging></endpoints></result>\n' % (base, base, base, base))
            return self.send(200, xml.encode('utf-8'), 'application/xml; charset=utf-8')
        if parts[:1] == ['entitlement'] and len(parts) == 2:
            xml = server.entitlements.handle(parts[1], query, body)
            return self.send(200, xml.encode('utf-8'), 'application/xml; charset=utf-8')
        if parts == ['logging']:
            return self.logging(body)
        if parts[:1] == ['preview']:  # the preview edge serves the same content
            parts = parts[1:]
        if len(parts) == 1 and parts[0].endswith('.html'):
            return self.send_file(content.path(parts[0]), 'text/html; charset=utf-8')
        if len(parts) < 2 or parts[0] != 'publication' or parts[1] != content.publication_name():
            raise HttpError(404, 'not found: ' + path)
        rest = parts[2:]
        if not rest:
            return self.send_json('publication', content.publication())
        etype, name = rest[0], rest[1] if len(rest) > 1 else ''
        version = None
        if ';version=' in name:
            name, version = name.split(';version=', 1)
        if etype == 'images' and len(rest) == 2:
            return self.send_file(content.path('images', name), None)
        if etype == 'sharedResource' and len(rest) >= 2:
            folder = content.shared_resource_folder(name)
            if len(rest) == 2:
                return self.send(200, json.dumps({'href': content.href('sharedResource', name) + '/'}).encode('utf-8'),
                                 'application/json')
            if rest[2:] == ['']:
                return self.send(200, json.dumps(content.shared_resource_manifest(name), indent=1).encode('utf-8'),
                                 'application/json')
            return self.send_file(content.path(folder, *rest[2:]), None)
        if etype not in FOLDERS or not NAME.match(name):
            raise HttpError(404, 'not found: ' + path)
        if len(rest) == 2:
            if version is not None and version != str(content.meta(etype, name)[0].get('version', '1')):
                raise HttpError(404, 'version %s of %s/%s is not served (only the current one)' % (version, etype, name))
            return self.send_json(etype, content.entity(etype, name))
        if etype == 'view' and len(rest) == 4 and rest[2] == 'elements' and rest[3].isdigit():
            return self.send_json('viewelements', content.elements_page(name, int(rest[3])))
        if etype == 'view' and len(rest) == 5 and rest[2] == 'find':
            return self.send_json('viewelements', content.find_element(name, rest[3], rest[4]))
        if etype == 'article' and len(rest) >= 3:
            meta = content.meta('article', name)[0]
            sub = rest[2:]
            if sub == ['productIds']:
                return self.send_json('productids', {'productIds': meta.get('productIds', [])})
            if sub in (['manifest.xml'], ['manifest.json']) and meta.get('accessState') == 'protected':
                server.entitlements.check_headers(name, self.headers)
            if sub == ['manifest.xml']:
                return self.send(200, content.article_manifest_xml(name), 'application/xml; charset=utf-8')
            if sub == ['manifest.json']:
                return self.send(200, json.dumps(content.article_manifest_json(name)).encode('utf-8'),
                                 'application/json')
            return self.send_file(content.path('articles', name, *sub), None)
        raise HttpError(404, 'not found: ' + path)

    def logging(self, body):
        server = self.server
        if self.command == 'POST':
            text = body.decode('utf-8', 'replace')
            try:
                event = json.loads(text)
            except ValueError:
                event = text
            with server.log_lock:
                server.events.append(event)
                with open(os.path.join(server.content.root, 'logging.jsonl'), 'a', encoding='utf-8') as f:
                    f.write(json.dumps(event) + '\n')
            return self.send(200, b'{"accepted": true}', 'application/json')
        with server.log_lock:
            data = json.dumps(server.events, indent=1).encode('utf-8')
        return self.send(200, data, 'application/json')

    # ---- responses ----

    def send_json(self, media, doc):
        """An entity document; a request that asks for another delivery type gets 406."""
        accept = self.headers.get('Accept') or ''
        wanted = MEDIA[media].split(';')[0]
        if 'vnd.adobe.' in accept and wanted not in accept.lower():
            raise HttpError(406, 'this is %s, not %s' % (wanted, accept))
        self.send(200, json.dumps(doc, indent=1).encode('utf-8'), MEDIA[media])

    def send_file(self, full, ctype):
        if not os.path.isfile(full):
            raise HttpError(404, 'no such file')
        with open(full, 'rb') as f:
            data = f.read()
        if ctype is None:
            ext = os.path.splitext(full)[1].lower()
            ctype = {'.png': 'image/png', '.jpg': 'image/jpeg', '.html': 'text/html; charset=utf-8',
                     '.css': 'text/css', '.js': 'application/javascript', '.xml': 'application/xml',
                     '.json': 'application/json', '.pdf': 'application/pdf'}.get(ext, 'application/octet-stream')
        self.send(200, data, ctype)

    def send(self, status, data, ctype):
        """Sends data; a GET with a single 'Range: bytes=a-[b]' on a 200 gets 206 or 416."""
        headers = {'Content-Type': ctype, 'Cache-Control': 'no-cache'}
        span = self.headers.get('Range')
        if status == 200 and self.command == 'GET':
            headers['Accept-Ranges'] = 'bytes'
            match = re.match(r'^bytes=(\d+)-(\d*)$', span or '')
            if match:
                start = int(match.group(1))
                end = min(int(match.group(2)), len(data) - 1) if match.group(2) else len(data) - 1
                if start >= len(data) or end < start:
                    status, headers['Content-Range'], data = 416, 'bytes */%d' % len(data), b''
                else:
                    status, headers['Content-Range'] = 206, 'bytes %d-%d/%d' % (start, end, len(data))
                    data = data[start:end + 1]
        self.send_response(status)
        for key, value in headers.items():
            self.send_header(key, value)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    parser = argparse.ArgumentParser(description='Stand-in for the content server.')
    parser.add_argument('--port', type=int, default=8642)
    parser.add_argument('--root', default=os.path.join(os.path.dirname(os.path.abspath(__file__)), 'sample'))
    parser.add_argument('--page-size', type=int, default=2, help='elements per page of a collection')
    parser.add_argument('--exit-on-eof', action='store_true', help='exit when standard input closes (its parent is gone)')
    args = parser.parse_args()
    # A port that another server still holds fails the bind instead of being shared with it.
    ThreadingHTTPServer.allow_reuse_port = False
    server = ThreadingHTTPServer(('127.0.0.1', args.port), Handler)
    if args.exit_on_eof:
        threading.Thread(target=lambda: (sys.stdin.buffer.read(), os._exit(0)), daemon=True).start()
    server.daemon_threads = True
    server.content = Content(args.root, args.page_size)
    server.entitlements = Entitlements(server.content)
    server.events = []
    server.log_lock = threading.Lock()
    print('content server on http://localhost:%d serving %s' % (server.server_address[1], server.content.root), flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == '__main__':
    main()
