// Injected by the web container (MXCommon) into a page whose address has mxlogoverride=true: the page's
// console.log/info/warn/error also go to the app's log (MXCommon.h5Log).
(function () {
    ['log', 'info', 'warn', 'error'].forEach(function (level) {
        var original = console[level];
        console[level] = function () {
            var text = Array.prototype.slice.call(arguments).join(' ');
            if (window.cordova) {
                window.cordova.exec(null, null, 'MXCommon', 'h5Log', ['[' + level + '] ' + text]);
            }
            return original.apply(console, arguments);
        };
    });
})();
