// Reports the page's touch events to the app's bridge (DpsWebViewJavascriptInterface.jsEvent):
// the page's scroll offset, the move since touchstart, and whether the page took the event
// (prevented its default, or can scroll that way as api15CanScroll answers). A page that scrolls
// keeps its gesture; the app hands the rest to the pager.
(function () {
    var bridge = window._adobedps_native_overlay;
    if (!bridge || window._adobedps_event_bridge) return;
    window._adobedps_event_bridge = true;
    var startX = 0, startY = 0;
    function report(e) {
        var t = e.changedTouches && e.changedTouches[0];
        if (!t) return;
        if (e.type === "touchstart") {
            startX = t.pageX;
            startY = t.pageY;
        }
        var dX = Math.round(t.pageX - startX), dY = Math.round(t.pageY - startY);
        var x = Math.round(window.scrollX), y = Math.round(window.scrollY);
        var consumed = e.defaultPrevented || (e.type === "touchmove" && bridge.api15CanScroll(x, y, dX, dY));
        bridge.jsEvent(e.type, x, y, dX, dY, consumed);
    }
    ["touchstart", "touchmove", "touchend", "touchcancel"].forEach(function (type) {
        window.addEventListener(type, report, false);
    });
})();
