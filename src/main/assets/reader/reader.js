/*
 * Page script of the reader (ReaderWebView adds it to every page). ReaderConfig, set by the page:
 * mode 0 a reflowable chapter, 1 a page of another kind of book, 2 a fixed-layout EPUB page;
 * bridge, the name of this page's Java bridge; spread, true for the page that holds the two
 * frames (frame1, frame2) of a two-page spread.
 * Highlights are kept per page as JSON [{id, start, end, color, text}], start and end being text
 * offsets in the body; the bridge stores that JSON and gives it back when the page loads.
 */
(function () {
    var config = window.ReaderConfig || {mode: 2, bridge: 'JSInterface'};
    var HIGHLIGHT_COLOR = '#FFCC80';

    if (config.spread) {
        var frameWindow = function (id) {
            var frame = document.getElementById(id);
            return frame && frame.contentWindow;
        };
        var frameText = function (id) {
            var w = frameWindow(id);
            return w && w.document.body ? w.document.body.innerText : '';
        };
        // runs an action in the frame that holds the selection
        var inSelectedFrame = function (name) {
            return function () {
                ['frame1', 'frame2'].forEach(function (id) {
                    var w = frameWindow(id);
                    if (w && w.ReaderPage && !w.getSelection().isCollapsed) w.ReaderPage[name]();
                });
            };
        };
        window.bookmark = function () { return frameText('frame1'); };
        window.bookmarkSpread = function () { return frameText('frame2'); };
        window.ReaderPage = {
            goToPage: function () {},
            highlightSelection: inSelectedFrame('highlightSelection'),
            copySelection: inSelectedFrame('copySelection'),
            shareSelection: inSelectedFrame('shareSelection')
        };
        return;
    }

    var bridge = window[config.bridge] || {};
    var highlights = [];
    window.lastSelectedHighlights = null;

    // a call the spread's second bridge lacks (links, copy, share) goes to the first one
    function call(name) {
        var target = typeof bridge[name] === 'function' ? bridge : window.JSInterface;
        if (!target || typeof target[name] !== 'function') return undefined;
        return target[name].apply(target, [].slice.call(arguments, 1));
    }

    function textNodes() {
        var walker = document.createTreeWalker(document.body, NodeFilter.SHOW_TEXT, null, false);
        var nodes = [], node;
        while ((node = walker.nextNode())) nodes.push(node);
        return nodes;
    }

    function offsetOf(node, offset) {
        var range = document.createRange();
        range.setStart(document.body, 0);
        range.setEnd(node, offset);
        return range.toString().length;
    }

    function spans(id) {
        return [].slice.call(document.querySelectorAll('span.reader-highlight[data-id="' + id + '"]'));
    }

    function wrap(h) {
        var position = 0;
        textNodes().forEach(function (node) {
            var length = node.data.length;
            var from = Math.max(h.start - position, 0), to = Math.min(h.end - position, length);
            position += length;
            if (from >= to) return;
            if (to < length) node.splitText(to);
            if (from > 0) node = node.splitText(from);
            var span = document.createElement('span');
            span.className = 'reader-highlight';
            span.setAttribute('data-id', String(h.id));
            span.style.backgroundColor = h.color;
            node.parentNode.insertBefore(span, node);
            span.appendChild(node);
        });
    }

    function unwrap(id) {
        spans(id).forEach(function (span) {
            var parent = span.parentNode;
            while (span.firstChild) parent.insertBefore(span.firstChild, span);
            parent.removeChild(span);
            parent.normalize();
        });
    }

    function json() {
        return JSON.stringify(highlights);
    }

    function takeSelection() {
        var selection = window.getSelection();
        if (!selection.rangeCount || selection.isCollapsed) return null;
        var range = selection.getRangeAt(0);
        var taken = {
            start: offsetOf(range.startContainer, range.startOffset),
            end: offsetOf(range.endContainer, range.endOffset),
            text: range.toString()
        };
        selection.removeAllRanges();
        return taken;
    }

    window.ReaderPage = {
        goToPage: function (page, smooth) {
            var left = page * window.innerWidth;
            if (smooth && 'scrollBehavior' in document.documentElement.style) {
                window.scrollTo({left: left, top: 0, behavior: 'smooth'});
            } else {
                window.scrollTo(left, 0);
            }
        },
        highlightSelection: function () {
            var taken = takeSelection();
            if (!taken) return;
            var h = {id: Date.now(), start: taken.start, end: taken.end, color: HIGHLIGHT_COLOR, text: taken.text};
            highlights.push(h);
            wrap(h);
            window.lastSelectedHighlights = h.id;
            call('onAfterHighlight', h.text, h.id, json());
        },
        copySelection: function () {
            var taken = takeSelection();
            if (taken) call('onTextCopy', taken.text);
        },
        shareSelection: function () {
            var taken = takeSelection();
            if (taken) call('onTextShare', taken.text);
        }
    };

    window.changeColorLastSelectedHighlight = function (color) {
        var id = window.lastSelectedHighlights;
        if (id == null) return;
        highlights.forEach(function (h) {
            if (h.id == id) h.color = color;
        });
        spans(id).forEach(function (span) {
            span.style.backgroundColor = color;
        });
        call('onHighlightChanged', id, json());
    };

    window.removeLastSelectedHighlight = function () {
        var id = window.lastSelectedHighlights;
        if (id == null) return;
        highlights = highlights.filter(function (h) {
            return h.id != id;
        });
        unwrap(id);
        window.lastSelectedHighlights = null;
        call('onHighlightRemoved', id, json());
    };

    window.bookmark = function () {
        return document.body ? document.body.innerText : '';
    };

    // a fixed page is scaled to fit the screen by the size its viewport meta gives
    function fitPage() {
        var meta = document.querySelector('meta[name="viewport"]');
        var width = meta && /(?:^|[\s,])width\s*=\s*(\d+)/.exec(meta.getAttribute('content'));
        var height = meta && /(?:^|[\s,])height\s*=\s*(\d+)/.exec(meta.getAttribute('content'));
        if (!width || !height) return;
        var scale = Math.min(window.innerWidth / width[1], window.innerHeight / height[1]);
        var style = document.body.style;
        document.documentElement.style.overflow = 'hidden';
        style.position = 'absolute';
        style.margin = '0';
        style.top = '0';
        style.left = ((window.innerWidth - width[1] * scale) / 2) + 'px';
        style.width = width[1] + 'px';
        style.height = height[1] + 'px';
        style.transformOrigin = '0 0';
        style.transform = 'scale(' + scale + ')';
    }

    // a reflowable chapter is laid out in columns one screen wide; each column is a page
    function paginate() {
        var width = window.innerWidth;
        document.documentElement.className += ' reader-reflowable';
        document.body.style.columnWidth = (width - 40) + 'px';
        document.body.style.webkitColumnWidth = (width - 40) + 'px';
        var count = Math.max(1, Math.round(document.documentElement.scrollWidth / width));
        call('onPagesReady', count);
    }

    document.addEventListener('DOMContentLoaded', function () {
        try {
            highlights = JSON.parse(call('onLoadHighlightFromJSON') || '[]') || [];
        } catch (e) {
            highlights = [];
        }
        highlights.forEach(wrap);
        if (config.mode === 2) fitPage();
    });

    window.addEventListener('load', function () {
        if (config.mode === 0) paginate();
    });

    document.addEventListener('click', function (event) {
        var target = event.target;
        if (!target.closest) return;
        var highlight = target.closest('span.reader-highlight');
        if (highlight) {
            event.preventDefault();
            window.lastSelectedHighlights = Number(highlight.getAttribute('data-id'));
            call('onSelectHighlight', window.lastSelectedHighlights);
            return;
        }
        // pages of other kinds of books keep their own links
        if (config.mode === 1) return;
        var link = target.closest('a[href]');
        if (link) {
            event.preventDefault();
            call('onLinkClick', link.href);
        } else if (target.tagName && target.tagName.toLowerCase() === 'img') {
            call('showImage', target.src);
        }
    }, true);
})();
