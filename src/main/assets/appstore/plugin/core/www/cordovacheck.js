// Injected by the web container (MXCommon) after a page loads: tells the page's console when the page has not
// loaded cordova.js, without which its calls to the app's plug-ins do nothing.
(function () {
    if (!window.cordova) {
        console.warn('cordova.js is not loaded: this page cannot call the app');
    }
})();
