// The browser side of a script window: clicks go to the server as /COM= requests, and a comet
// loop (webvolkcomet) applies the lines the window's script sends ("<port>\t<kind>\t<args>").
document.write('<script src="../jquery.min.js"></script>');

var fenrotia = (function () {
    var m = /MPR=(\d+):/.exec(location.pathname);
    var mpr = m ? +m[1] : 0;
    var closed = false;

    function port() { return typeof mainwinport == 'undefined' ? 0 : mainwinport; }

    function cometUrl() {
        return (mpr ? '/webvolkcomet?MPR=' + mpr + ':' : '/webvolkcomet?/application:') + 'PRT=' + port() + ':';
    }

    // a child window's controls sit in its own box, so ids are looked up by window
    function box(prt) { return document.querySelector('[data-port="' + prt + '"]') || document; }

    var current = 0;

    // a line changes only its own window's controls: a child window's in its box, the page's
    // window's outside the child boxes
    function control(id) {
        var b = box(current);
        if (b != document) return b.querySelector('[id="' + id + '"]');
        if (current != port() && current != 0) return null;
        var all = document.querySelectorAll('[id="' + id + '"]');
        for (var i = 0; i < all.length; i++) if (!all[i].closest('[data-port]')) return all[i];
        return null;
    }

    function field(id) {
        var el = control(id);
        if (el && el.tagName == 'DIV') {
            var input = el.getElementsByTagName('input')[0];
            if (input) return input;
        }
        return el;
    }

    function textOf(id) {
        var el = field(id);
        if (!el) return 'Er:getText';
        var v;
        if (el.type == 'checkbox' || el.type == 'radio') v = el.checked ? '1' : '0';
        else if (el.tagName == 'SELECT') v = el.selectedIndex >= 0 ? el.options[el.selectedIndex].text : '';
        else if ('value' in el && el.tagName != 'BUTTON') v = el.value;
        else v = el.textContent;
        return v === '' ? 'EmPt' : v.replace(/\t/g, ' ').replace(/\n/g, '`');
    }

    function setText(id, text) {
        text = text.replace(/`/g, '\n');
        if (id == 0) { document.title = text; return; }
        var el = field(id);
        if (!el) return;
        if (el.type == 'checkbox' || el.type == 'radio') el.checked = text == '1';
        else if ('value' in el && el.tagName != 'BUTTON' && el.tagName != 'SELECT') el.value = text;
        else if (el.tagName == 'LABEL' || el.tagName == 'SPAN' || el.tagName == 'BUTTON') el.textContent = text;
        else el.textContent = text;
    }

    function answer(text) {
        fetch(cometUrl() + 'rsp=' + encodeURIComponent(text.replace(/\t/g, '`')) + '=rsp', { cache: 'no-store' });
    }

    function fill(id, items, clear) {
        var el = control(id);
        if (!el || el.tagName != 'SELECT') return;
        if (clear) el.options.length = 0;
        for (var i = 0; i < items.length; i++) el.options[el.options.length] = new Option(items[i]);
    }

    function apply(line) {
        if (line === '') return;
        var f = line.split('\t');
        var kind = f[1];
        current = f[0];
        if (kind == 'mpr') mpr = +f[2];
        else if (kind == 'setText') setText(f[2], f[3]);
        else if (kind == 'setCaption') { document.title = f[2]; var t = control('mytitle'); if (t) t.textContent = f[2]; }
        else if (kind == 'message' || kind == 'error') alert((f[3] !== undefined && kind == 'message' ? f[3] : f[2]).replace(/`/g, '\n'));
        else if (kind == 'getPrompt') { var r = prompt(f[3], f[2]); answer(r === null ? '' : r); }
        else if (kind == 'confirmM') answer(confirm(f[2].replace(/`/g, '\n')) ? 'OK' : 'CANCEL');
        else if (kind == 'getText') answer(f.slice(2).filter(function (s) { return s !== ''; }).map(textOf).join('\t'));
        else if (kind == 'clearListBox') { var tb = table(f[2]); if (tb) tb.innerHTML = ''; else fill(f[2], [], true); }
        else if (kind == 'setIndex') { var s = control(f[2]); if (s && s.tagName == 'SELECT') s.selectedIndex = +f[3]; }
        else if (kind == 'initCombo') {
            for (var i = 1; i < f.length && f[i] == 'initCombo'; ) {
                var n = +f[i + 2];
                fill(f[i + 1], f.slice(i + 3, i + 3 + n), true);
                i += 3 + n;
            }
        }
        else if (kind == 'tableSetLine') tableLine(f);
        else if (kind == 'tableChangeCell') { var c = cell(f[2], +f[3], +f[4]); if (c) c.textContent = f[11]; }
        else if (kind == 'selectLineMLB') { var t = table(f[2]); if (t) for (var r = 0; r < t.rows.length; r++) t.rows[r].style.background = r == +f[4] ? '#B0C8F0' : ''; }
        else if (kind == 'treeCreate') { var d = control(f[2]); if (d && jQuery.fn.jstree) jQuery(d).jstree({ core: { data: [] } }); }
        else if (kind == 'addMenu') menuBar(f.slice(2));
        else if (kind == 'setLedImage') led(f[2], f[3], f[4], f[5], f[6]);
        else if (kind == 'graph3dSet') graphBox(f[2].split(',')[0]).textContent = '3D graph ' + f[2].split(',')[0];
        else if (kind == 'displayModel') geometry(f[2], f[5]);
        else if (kind == 'createControl') create(f);
        else if (kind == 'setSplitControl') split(f[2], +f[3], +f[4], +f[5]);
        else if (kind == 'tableEditCell' || kind == 'tableEditCellS') editCell(f[2], +f[3], +f[4]);
        else if (kind == 'colorMult') {
            for (var j = 16; j < f.length && f[j] !== ''; j++) {
                var el = control(f[j]);
                // colours as red, green, blue: text from fields 3-5, background from 6-8
                if (el) { el.style.color = rgb(f, 3); el.style.backgroundColor = rgb(f, 6); }
            }
        }
        else if (kind == 'childWindow') {
            var child = document.createElement('div');
            child.setAttribute('data-port', f[0]);
            child.style.cssText = 'position:absolute; top:40px; left:40px;';
            child.innerHTML = f[2];
            document.body.appendChild(child);
        }
        else if (kind == 'close') {
            if (f[0] == port()) { closed = true; document.body.innerHTML = ''; }
            else { var b = box(f[0]); if (b != document) b.parentNode.removeChild(b); }
        }
        else if (window.console) console.log('fenrotia: not applied: ' + line);
    }

    function rgb(f, i) { return 'rgb(' + f[i] + ',' + f[i + 1] + ',' + f[i + 2] + ')'; }

    function table(id) { var d = control(id); return d ? d.getElementsByTagName('table')[0] : null; }

    function cell(id, row, col) { var t = table(id); return t && t.rows[row] ? t.rows[row].cells[col] : null; }

    // tableSetLine: 14 fields of the line, then 10 for each cell (the text is the sixth)
    function tableLine(f) {
        var t = table(f[2]);
        if (!t) return;
        var mode = f[3], n = +f[4], at = +f[5], head = 'TXQW'.indexOf(mode) != -1, row;
        if (mode == 'R' && t.rows[at]) { row = t.rows[at]; row.innerHTML = ''; }
        else row = t.insertRow(mode == 'I' ? Math.max(0, Math.min(at, t.rows.length)) : -1);
        for (var k = 0; k < n; k++) {
            var c = document.createElement(head ? 'th' : 'td');
            c.style.padding = '0 6px';
            c.textContent = f[16 + 10 * k + 5] || '';
            row.appendChild(c);
        }
        row.onclick = function (e) {
            var td = e.target.closest('td,th');
            fetch('/COM=CLICK:' + (mpr ? 'MPR=' + mpr + ':' : '') + 'PRT=' + port() + ':IDN=' + f[2] + ':LND=' + this.rowIndex
                + ':WID=' + (td ? td.cellIndex : 0) + ':', { cache: 'no-store' });
        };
    }

    // an LED over a control: a small box at its place in the control, whose colour tells its state
    function led(id, index, value, left, top) {
        var c = control(id);
        if (!c) return;
        var l = c.querySelector('[data-led="' + index + '"]');
        if (!l) {
            l = document.createElement('span');
            l.setAttribute('data-led', index);
            l.style.cssText = 'position:absolute; width:10px; height:10px; border:1px solid black;';
            if (getComputedStyle(c).position == 'static') c.style.position = 'relative';
            c.appendChild(l);
        }
        if (left !== undefined && left !== '') { l.style.left = left + 'px'; l.style.top = top + 'px'; }
        l.style.backgroundColor = ['#808080', '#D02020', '#20A020', '#E0C020'][+value] || '#2040C0';
        l.title = value;
    }

    // the 3D renderer's stand-in: the graph's box shows how much geometry the server sends
    function graphBox(id) {
        var d = control(id);
        if (!d) {
            d = document.createElement('div');
            d.id = String(id);
            (document.getElementsByClassName('mywindow')[0] || document.body).appendChild(d);
        }
        return d;
    }

    function geometry(id, model) {
        var prt = current;
        fetch('/' + (mpr ? 'MPR=' + mpr + ':/' : '') + 'LOADGIF:BMP=3dimage.gif:PRT=' + prt + ':IDN=' + id + ':LND=999:'
            + (model ? 'SCR=' + encodeURIComponent(model) + ':' : ''), { cache: 'no-store' })
            .then(function (r) { return r.arrayBuffer(); })
            .then(function (b) { graphBox(id).textContent = '3D model ' + id + ': ' + (b.byteLength / 4) + ' values'; });
    }

    // createControl: type, id, left, top, width, height, style, text; a push button (type 3), an
    // edit field (5) or a label, placed in its window (layout codes of 100000 and more at 0)
    function create(f) {
        if (control(f[3])) return;
        var b = box(current), win = b == document ? document.getElementsByClassName('mywindow')[0] || document.body : b;
        var el = document.createElement(f[2] == '3' ? 'button' : f[2] == '5' ? 'input' : 'div');
        el.id = f[3];
        var px = function (v) { return (Math.abs(+v) >= 100000 ? 0 : +v) + 'px'; };
        el.style.cssText = 'position:absolute; left:' + px(f[4]) + '; top:' + px(f[5]) + '; width:' + px(f[6]) + '; height:' + px(f[7]) + ';';
        if (f[2] == '5') el.value = f[9] || ''; else el.textContent = f[9] || '';
        if (f[2] == '3') el.onclick = function () { fenrotia.click(el, 1); };
        win.appendChild(el);
    }

    // setSplitControl: the splitter control moves to offset + percent of its window's width,
    // at most maxSplit when that is set
    function split(id, offset, percent, max) {
        var el = control(id);
        if (!el || !el.parentNode) return;
        var x = offset + Math.round(el.parentNode.clientWidth * percent / 100);
        el.style.left = (max > 0 ? Math.min(x, max) : x) + 'px';
    }

    // tableEditCell: the cell becomes a field; Enter or leaving it keeps the text and sends one TBLED
    function editCell(id, row, col) {
        var c = cell(id, row, col), prt = current, sent = false;
        if (!c) return;
        var input = document.createElement('input');
        input.value = c.textContent;
        c.textContent = '';
        c.appendChild(input);
        input.focus();
        var done = function () {
            if (sent) return;
            sent = true;
            c.textContent = input.value;
            fetch('/COM=TBLED:' + (mpr ? 'MPR=' + mpr + ':' : '') + 'PRT=' + prt + ':IDN=' + id + ':LND=' + row + ':WID=' + col
                + ':DLG=' + encodeURIComponent(c.textContent) + ':', { cache: 'no-store' });
        };
        input.onblur = done;
        input.onkeydown = function (e) { if (e.keyCode == 13) done(); };
    }

    // addMenu: "name::count::id" items, a submenu followed by its count of items
    function menuBar(items) {
        var pos = 0;
        function build(list) {
            var p = items[pos++].split('::');
            var li = document.createElement('li');
            li.textContent = p[0];
            if (+p[1] > 0) {
                var ul = document.createElement('ul');
                for (var i = 0; i < +p[1]; i++) build(ul);
                li.appendChild(ul);
            } else if (p[0] != 'separator') {
                li.onclick = function (e) {
                    e.stopPropagation();
                    fetch('/COM=MENU:' + (mpr ? 'MPR=' + mpr + ':' : '') + 'PRT=' + port() + ':IDN=' + p[2] + ':', { cache: 'no-store' });
                };
            }
            list.appendChild(li);
        }
        var bar = document.createElement('ul');
        bar.className = 'menubar';
        bar.style.cssText = 'position:absolute; top:0; right:0; margin:0; padding:2px 8px; background:#D0D0D0; z-index:50; cursor:pointer;';
        build(bar);
        var win = document.getElementsByClassName('mywindow')[0] || document.body;
        win.insertBefore(bar, win.firstChild);
    }

    function poll() {
        if (closed) return;
        fetch(cometUrl(), { cache: 'no-store' }).then(function (r) {
            if (r.status == 503) { closed = true; return null; }
            return r.text();
        }).then(function (text) {
            if (text === null) return;
            text.split('\n').forEach(apply);
            setTimeout(poll, 0);
        }).catch(function () { setTimeout(poll, 1000); });
    }

    function click(el, kind) {
        var owner = el.closest('[data-port]');
        var prt = owner ? owner.getAttribute('data-port') : port();
        var id = el.id;
        if (!/^-?\d+$/.test(id)) id = id.replace(/^(ch|rd)/, '');
        if (!/^-?\d+$/.test(id) && el.parentNode) id = el.parentNode.id;
        var cmd = kind == 2 ? 'DCLICK' : 'CLICK';
        var e = window.event, r = el.getBoundingClientRect();
        // the point in the control clicked, not in the box under the pointer
        var at = e && e.clientX !== undefined ? 'XCO=' + Math.round(e.clientX - r.left) + ':YCO=' + Math.round(e.clientY - r.top) + ':' : '';
        fetch('/COM=' + cmd + ':' + (mpr ? 'MPR=' + mpr + ':' : '') + 'PRT=' + prt + ':IDN=' + id + ':' + at, { cache: 'no-store' });
    }

    window.addEventListener('load', poll);
    return { click: click, apply: apply };
})();

function myclick(el, kind, container) { fenrotia.click(el, kind); }

function mymouseover(el, kind, container) { }

function mykeypressed(event, el) {
    if (event.keyCode == 13 && document.getElementById('1')) fenrotia.click(document.getElementById('1'), 1);
}

function sidedown(el) { }
