// Hands a link that the web view would not load in place (another scheme, such as navto:, goto:
// or mailto:, or a new window) and window.open to the app's bridge, which routes it
// (DpsWebViewJavascriptInterface.openInNewWindow).
(function () {
    var bridge = window._adobedps_native_overlay;
    if (!bridge || window._adobedps_new_windows) return;
    window._adobedps_new_windows = true;
    function absolute(href) {
        var a = document.createElement("a");
        a.href = href;
        return a.href;
    }
    window.open = function (url) {
        if (url) bridge.openInNewWindow(absolute(url));
        return null;
    };
    document.addEventListener("click", function (e) {
        var a = e.target.closest && e.target.closest("a[href]");
        if (!a || e.defaultPrevented) return;
        if (a.target === "_blank" || !/^(https?|file|javascript):$/i.test(a.protocol)) {
            e.preventDefault();
            bridge.openInNewWindow(a.href);
        }
    }, false);
})();
