// Adds @font-face rules for the fonts the app serves under /__maodou/fonts/ to the current page.
(function () {
  function add(id, css) {
    if (document.getElementById(id)) return;
    var style = document.createElement("style");
    style.id = id;
    style.textContent = css;
    (document.head || document.documentElement).appendChild(style);
  }
  var faces = [["light", 300], ["regular", 400], ["medium", 500], ["semibold", 600], ["bold", 700], ["extrabold", 800]];
  add("maodou-web-fonts", faces.map(function (face) {
    return "@font-face{font-family:'Inter';font-style:normal;font-weight:" + face[1] +
      ";font-display:swap;src:url('/__maodou/fonts/inter-4.1/inter_" + face[0] + ".ttf') format('truetype');}";
  }).join(""));
  if (window.__maodouDashboardSpeedFont) {
    add("maodou-web-fonts-speed", "@font-face{font-family:'SF Pro Rounded';font-style:normal;font-weight:700;" +
      "font-display:swap;src:url('/__maodou/fonts/dashboard-speed-v1/sf_pro_rounded_bold.otf') format('opentype');}");
  }
})();
