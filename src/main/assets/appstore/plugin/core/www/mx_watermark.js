// The web container's watermark (MXCommon maps http://android_asset/appstore/plugin/core/www/mx_watermark.js here):
// the page's background is the user's watermark image that MXCommon.getWaterMarkUrl names.
(function () {
    if (!window.cordova) {
        return;
    }
    window.cordova.exec(function (url) {
        if (url) {
            document.body.style.backgroundImage = 'url("' + url + '")';
            document.body.style.backgroundRepeat = 'repeat';
        }
    }, null, 'MXCommon', 'getWaterMarkUrl', []);
})();
